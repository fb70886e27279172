/*
 * Checks, with a single read, whether the current Modelo user is a registered passenger and
 * whether approval is still pending. It reports the result through exactly one of three listener
 * callbacks.
 */
package tapp.pasajero.Comandos;

import android.support.annotation.NonNull;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;

import tapp.pasajero.Clases.Modelo;

public class ComandoValidarUsuario {

    /**
     * Assigned on each validarUsuario call, so the uid read is the current one at that moment.
     */
    Modelo modelo;

    FirebaseDatabase database = FirebaseDatabase.getInstance();
    private FirebaseAuth mAuth = FirebaseAuth.getInstance();
    SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");

    private OnOValidarUsuarioChangeListener mListener;

    public ComandoValidarUsuario(OnOValidarUsuarioChangeListener list) {
        this.mListener = list;
    }

    public interface OnOValidarUsuarioChangeListener {
        void validandoPasajeroError();

        void validandoPasajeroOK();

        void pasajeroPendiente();
    }

    private static OnOValidarUsuarioChangeListener sDummyCallbacks = new OnOValidarUsuarioChangeListener() {
        @Override
        public void validandoPasajeroError() {

        }

        @Override
        public void validandoPasajeroOK() {

        }

        @Override
        public void pasajeroPendiente() {

        }
    };

    /**
     * Reads usuarios/<modelo.uid> once. A missing node or a rol other than "Pasajero" gives an
     * error, and estado "pendiente" gives pending. Everything else is OK. A cancelled read gives
     * an error too.
     */
    public void validarUsuario() {
        // The singleton is read again here, so a uid set after construction is still picked up.
        modelo = Modelo.getInstance();
        Log.i("SPLASHINTEGRA", "Inicio4" + modelo.uid);
        DatabaseReference reference = database.getReference("usuarios/" + modelo.uid);
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                if (dataSnapshot.exists()) {

                    // Any existing user node must have a rol child. Without one, getValue()
                    // returns null and toString() throws before a callback is made.
                    if (dataSnapshot.child("rol").getValue().toString().equals("Pasajero")) {

                        // A passenger with no estado child is treated as validated, the same as
                        // any value other than "pendiente".
                        if (dataSnapshot.child("estado").getValue() != null) {
                            if (dataSnapshot.child("estado").getValue().toString().equals("pendiente")) {
                                mListener.pasajeroPendiente();
                            } else {
                                mListener.validandoPasajeroOK();
                            }

                        } else {
                            mListener.validandoPasajeroOK();
                        }

                    } else {
                        mListener.validandoPasajeroError();

                    }
                } else {
                    mListener.validandoPasajeroError();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                mListener.validandoPasajeroError();
            }
        });
    }
}
