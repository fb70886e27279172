/*
 * Tracks status changes of passenger orders in the Realtime Database and relays them to registered
 * listeners; it also writes the device token and outgoing messages. CmdNoti is one shared
 * instance. escucharCambios attaches a persistent listener per order, and each change flows into
 * llegoNotificacion, which checks it against the order held in Modelo before calling each
 * OnCmdNotiListener. Both the listener list and the attached database listeners stay in place
 * until clear() removes them.
 */
package tapp.pasajero.Comandos;

import android.support.annotation.NonNull;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Clases.Servicio;

public class CmdNoti {
    private static final CmdNoti ourInstance = new CmdNoti();
    Modelo model = Modelo.getInstance();
    FirebaseDatabase database = FirebaseDatabase.getInstance();
    private FirebaseAuth mAuth = FirebaseAuth.getInstance();
    DatabaseReference referencia = database.getReference();

    private ArrayList<OnCmdNotiListener> listeners = new ArrayList<>();
    /**
     * Maps each attached database listener to the reference it was added to, since
     * removeEventListener needs both.
     */
    private HashMap<ValueEventListener, DatabaseReference> oyentesEstado = new HashMap<>();

    private CmdNoti() {
    }

    public static CmdNoti getInstance() {
        return ourInstance;
    }

    public interface OnCmdNotiListener {
        void cargoNotificacion(String id, String estado);
    }
    public void registrarListener(OnCmdNotiListener listener){
        listeners.add(listener);

    }

    /**
     * Looks up the order in Modelo on each pass. If its ultimoEstado already equals the new state,
     * the method returns and no further listener is called. Otherwise ultimoEstado takes the
     * order's estado field before the listener runs, and the next listener is checked against that
     * value.
     */
    public void llegoNotificacion(String idServicio, String nuevoEstado){


        for (OnCmdNotiListener l : listeners){
            Servicio ser = model.getOrdenById(idServicio);
            if(ser.ultimoEstado.equals(nuevoEstado)){return; }
            ser.ultimoEstado = ser.estado;
            l.cargoNotificacion(idServicio, nuevoEstado );

        }
    }

    /**
     * Attaches a persistent listener that fires once with the current value and again on every
     * change, until clear(); a missing estado is skipped. Calling this twice for one order delivers
     * each change twice.
     */
    public void escucharCambios(final String idServico){
        final FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference myRef = database.getReference("ordenes/pendientes/"+idServico+"/estado");


        // addValueEventListener returns the same listener it receives, so that object serves as
        // the map key.
        oyentesEstado.put(myRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if(dataSnapshot.getValue()==null) return;
                llegoNotificacion( idServico,dataSnapshot.getValue().toString());

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        }), myRef);


    }

    public static void actualizarTokenDevice(String newToken){

        Modelo model = Modelo.getInstance();
        FirebaseDatabase database = FirebaseDatabase.getInstance();

        // A null or empty token writes nothing; any other token replaces tokenDevice under the
        // current model.uid.
        if(newToken!=null&&!newToken.equals("")){
            DatabaseReference referencia = database.getReference("usuarios/"+model.uid+"/tokenDevice");
            referencia.setValue(newToken);
        }
    }

    public void clear(){
        listeners.clear();
        for (Map.Entry<ValueEventListener, DatabaseReference> e : oyentesEstado.entrySet()) {
            e.getValue().removeEventListener(e.getKey());
        }
        oyentesEstado.clear();
    }


    public static void sendMensaje( ArrayList<String> tokens, String title, String body){
        final FirebaseDatabase database = FirebaseDatabase.getInstance();


            // push() only generates a new unique key locally, which names a fresh message node;
            // nothing is written until setValue.
            DatabaseReference referencia = database.getReference("mensajes/"+database.getReference().push().getKey()+"/");

            Map<String, Object> taskMap = new HashMap<>();
            taskMap.put("titulo", ""+title);
            taskMap.put("mensaje", ""+body);

            Map<String, Object> tokensMap = new HashMap<>();

            // Tokens become keys mapped to true, so a repeated token appears once in the stored
            // message.
            for (int i = 0; i < tokens.size(); i++) {
                tokensMap.put( ""+tokens.get(i), true);
            }

            taskMap.put("tokens", tokensMap);
            referencia.setValue(taskMap);



    }
}
