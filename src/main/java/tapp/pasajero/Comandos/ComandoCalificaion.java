/*
 * Saves a passenger's rating of a finished order under that order's calificacion entries in the
 * order history, then signals the caller. The new entry gets a push key generated from the root
 * reference and is read once. Inside that read callback the rating map is written and
 * cargoCalificaion is called.
 */
package tapp.pasajero.Comandos;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import tapp.pasajero.Clases.Modelo;

public class ComandoCalificaion {

    /**
     * Set only by the one-argument constructor; enviarCalificaion calls it after writing.
     */
    private OnCalificaionChangeListener mListener;

    Modelo modelo = Modelo.getInstance();
    FirebaseDatabase database = FirebaseDatabase.getInstance();
    private FirebaseAuth mAuth = FirebaseAuth.getInstance();
    DatabaseReference referencia = database.getReference();

    public interface OnCalificaionChangeListener {
        void cargoCalificaion();
    }

    public ComandoCalificaion() { }
    public ComandoCalificaion(OnCalificaionChangeListener listener){
        mListener = listener;
    }

    private static OnCalificaionChangeListener sDummyCallbacks = new OnCalificaionChangeListener() {
        @Override
        public void cargoCalificaion() {}
    };

    public void enviarCalificaion(String idServicio, final String motivoMensaje, final Float calificaion) {

        // Only generates a unique key; the node at the root is never written.
        DatabaseReference ref = referencia.push();

        final DatabaseReference referencia = database.getReference("ordenes/historial/"+ idServicio+"/calificacion/"+ ref.getKey()+"/");

        // The snapshot of the not-yet-existing entry is not used; the read only defers the write
        // to the callback.
        referencia.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                Date date = new Date();
                DateFormat hourFormat = new SimpleDateFormat("hh:mm a");
                System.out.println("Hora: " + hourFormat.format(date));

                DateFormat fecha = new SimpleDateFormat("dd/MM/yyyy");
                System.out.println("Fecha: " + fecha.format(date));

                DateFormat hourdateFormat = new SimpleDateFormat("HH:mm:ss dd/MM/yyyy");
                System.out.println("Hora y fecha: " + hourdateFormat.format(date));

                Map<String, Object> taskMap = new HashMap<>();
                // fecha is the device's local date as dd/MM/yyyy, while timestamp is filled in by
                // the server when the write lands.
                taskMap.put("fecha", ""+fecha.format(date));
                taskMap.put("observacion", ""+motivoMensaje);
                taskMap.put("pasajero", ""+ modelo.uid);
                taskMap.put("timestamp", ServerValue.TIMESTAMP);
                taskMap.put("valor", calificaion);

                referencia.setValue(taskMap);

                // Runs right after setValue is issued, without waiting for the write to complete.
                mListener.cargoCalificaion();


            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });


    }
}
