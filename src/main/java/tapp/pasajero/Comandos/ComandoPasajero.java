/*
 * Reads and writes passenger records under "usuarios/<uid>" in the Firebase Realtime Database.
 * getPasajero does a single read and passes the snapshot to leerPasajero, which builds a Pasajero
 * along with the linked passengers found under "misPasajeros". crearAmigo writes entries of that
 * same shape. escucharEstado keeps a live listener on the current user's estado and calls aprobado
 * or pendiente on each change. actualizarInicioSesion records login time, platform, device token
 * and app version once the instance id task finishes. escucharEstado and crearAmigo take the user
 * id from the shared Modelo singleton, so modelo.uid must be set before they run.
 */
package tapp.pasajero.Comandos;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.HashMap;
import java.util.Map;

import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Clases.Pasajero;
import tapp.pasajero.sistema.Utility;

public class ComandoPasajero {
    private FirebaseAuth mAuth = FirebaseAuth.getInstance();


    /**
     * Receives the Pasajero that leerPasajero builds from getPasajero's read.
     */
    public interface OnPasajeroChangeListener {
        public void cargoPasajero(Pasajero pasajero);
    }

    /**
     * Reads the node once and does not keep listening. If the node is absent or the read is
     * cancelled, mListener is never called, so the caller hears nothing back.
     */
    public static void getPasajero(String uid, final OnPasajeroChangeListener mListener) {

        final Modelo modelo = Modelo.getInstance();

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference referencia = database.getReference("usuarios/" + uid);
        referencia.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // A null value means nothing is stored at usuarios/<uid>. The method returns
                // before leerPasajero, which would otherwise fail on the required children.
                if (dataSnapshot.getValue() == null)
                    return;

                Pasajero p = leerPasajero(dataSnapshot);
                mListener.cargoPasajero(p);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * The snapshot must contain nombre, apellido, celular, correo, estado and idCliente. If any of
     * them is absent, getValue() returns null and toString() throws. categoria, centroCostos and
     * tokenDevice are optional and stay at Pasajero's defaults when absent.
     */
    public static Pasajero leerPasajero(DataSnapshot dataSnapshot) {

        Pasajero pasajero = new Pasajero();
        pasajero.setNombre(dataSnapshot.child("nombre").getValue().toString());
        pasajero.setApellido(dataSnapshot.child("apellido").getValue().toString());
        pasajero.setCelular(dataSnapshot.child("celular").getValue().toString());
        pasajero.setCorreo(dataSnapshot.child("correo").getValue().toString());
        pasajero.estado = dataSnapshot.child("estado").getValue().toString();
        if (dataSnapshot.hasChild("categoria"))
            pasajero.categoria = dataSnapshot.child("categoria").getValue().toString();
        if (dataSnapshot.hasChild("centroCostos"))
            pasajero.centroCostos = dataSnapshot.child("centroCostos").getValue().toString();
        if (dataSnapshot.hasChild("tokenDevice"))
            pasajero.token = dataSnapshot.child("tokenDevice").getValue().toString();
        // The database field idCliente is stored in the idEmpresa member.
        pasajero.idEmpresa = dataSnapshot.child("idCliente").getValue().toString();
        // The uid is the node's own key, so for usuarios/abc it is "abc".
        pasajero.uid = dataSnapshot.getKey();

        // An absent foto and an empty foto both become "", so later code only has to check for the
        // empty string.
        if (dataSnapshot.child("foto").getValue() == null || dataSnapshot.child("foto").getValue().toString().equals("")) {
            pasajero.setFoto("");
        } else {
            pasajero.setFoto(dataSnapshot.child("foto").getValue().toString());
        }

        // Each child of misPasajeros becomes one entry in amigos, with that child's key as its
        // uid. For example, misPasajeros/xyz gives f.uid = "xyz". Every child must hold nombre,
        // apellido, celular and estado, which are the fields crearAmigo writes.
        if (dataSnapshot.hasChild("misPasajeros")) {

            for (DataSnapshot sn : dataSnapshot.child("misPasajeros").getChildren()) {

                Pasajero f = new Pasajero();
                f.uid = sn.getKey();
                f.setNombre(sn.child("nombre").getValue().toString());
                f.setApellido(sn.child("apellido").getValue().toString());
                f.setCelular(sn.child("celular").getValue().toString());
                f.estado = sn.child("estado").getValue().toString();

                pasajero.amigos.add(f);
            }
        }

        return pasajero;
    }

    /**
     * Runs after the instance id task finishes. On failure only ultimoLogeo and systemDevice are
     * written. On success tokenDevice and version are written too. Each field is a separate
     * setValue, so the four writes are not applied as one unit.
     */
    public static void actualizarInicioSesion(final String id, final Context context) {

        Modelo modelo = Modelo.getInstance();
        final FirebaseDatabase database = FirebaseDatabase.getInstance();

        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            database.getReference("usuarios/" + id + "/ultimoLogeo").setValue(Utility.getFechaHora());
                            database.getReference("usuarios/" + id + "/systemDevice").setValue("Android");
                            return;
                        }
                        // Get new Instance ID token
                        String token = task.getResult().getToken();

                        database.getReference("usuarios/" + id + "/ultimoLogeo").setValue(Utility.getFechaHora());
                        database.getReference("usuarios/" + id + "/systemDevice").setValue("Android");
                        database.getReference("usuarios/" + id + "/tokenDevice").setValue(token);
                        database.getReference("usuarios/" + id + "/version").setValue(Utility.getVersionParaUsuario(context));

                    }
                });
    }

    public interface OnCambioEstado {
        public void aprobado();

        public void pendiente();
    }

    /**
     * addValueEventListener stays attached, so the callback fires once with the current value and
     * again on every later change. Nothing is attached when modelo.uid is "".
     */
    public static void escucharEstado(final OnCambioEstado listener) {
        final Modelo modelo = Modelo.getInstance();
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference referencia = database.getReference("usuarios/" + modelo.uid + "/estado");

        if (modelo.uid.equals(""))
            return;

        referencia.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // The cached modelo.pasajero must already exist, and the estado node must have a
                // value. Otherwise getValue() is null and toString() throws.
                modelo.pasajero.estado = dataSnapshot.getValue().toString();
                // Only the exact string "aprobado" counts as approved. Any other value, such as
                // "pendiente" or "rechazado", calls pendiente.
                if (dataSnapshot.getValue().toString().equals("aprobado")) {
                    listener.aprobado();
                } else {
                    listener.pendiente();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }


    /**
     * Writes the entry at misPasajeros/<pEnviado.uid> under the current user. setValue replaces
     * any entry that already has the same uid. estado is always set to "activo", whatever pEnviado
     * holds.
     */
    public static void crearAmigo(Pasajero pEnviado) {

        Modelo modelo = Modelo.getInstance();

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference refPasajeros = database.getReference("usuarios/" + modelo.uid + "/misPasajeros/" + pEnviado.uid);

        Map<String, Object> dato = new HashMap<String, Object>();
        dato.put("nombre", pEnviado.nombre);
        dato.put("apellido", pEnviado.getApellido());
        dato.put("estado", "activo");
        dato.put("celular", pEnviado.getCelular());

        refPasajeros.setValue(dato);

    }

    /**
     * push() creates a unique, time-ordered key on the client without writing anything, so nothing
     * appears under "usuarios" until a value is set at that key.
     */
    public static String getNewFirebaseId() {
        FirebaseDatabase database = FirebaseDatabase.getInstance();

        DatabaseReference referencia = database.getReference("usuarios/");
        String key = referencia.push().getKey();
        return key;
    }

}
