/*
 * Builds a new user record from registration fields and writes it to usuarios/<uid> in the
 * Firebase Realtime Database. The registration mode in the shared Modelo's params decides the
 * starting estado and whether categoria and centroCostos are added. The caller's
 * OnRegistroChangeListener is notified right after the write is issued.
 */
package tapp.pasajero.Comandos;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

import java.util.HashMap;
import java.util.Map;

import tapp.pasajero.Clases.Modelo;

public class ComandoRegistrarte {

    /**
     * Taken from the singleton when the object is created, so modelo.params must be loaded before
     * enviarRegistro runs.
     */
    Modelo modelo = Modelo.getInstance();
    FirebaseDatabase database;
    private FirebaseAuth mAuth;
    DatabaseReference referencia;
    private FirebaseUser user;

    private OnRegistroChangeListener mListener;

    /**
     * Captures the database, the auth instance, the root reference and the signed-in user once, at
     * construction time.
     */
    public ComandoRegistrarte(OnRegistroChangeListener list) {
        database = FirebaseDatabase.getInstance();
        this.mAuth = FirebaseAuth.getInstance();
        this.referencia = database.getReference();
        user = mAuth.getCurrentUser();

        this.mListener = list;
    }

    public interface OnRegistroChangeListener {

        public void cargoRegistro();
    }

    /**
     * setValue replaces the whole usuarios/<uid> node, so any field not in dato is removed.
     * cargoRegistro is called as soon as the write is issued, without waiting for it to complete
     * or checking for failure.
     */
    public void enviarRegistro(String nombre, String apellido, String celular, String correo, String foto, String idCliente, String tokenDevice, String uid) {

        DatabaseReference reference = database.getReference("usuarios/" + uid + "/");

        Map<String, Object> dato = new HashMap<String, Object>();

        dato.put("activo", true);//Activo
        dato.put("apellido", apellido);//Apellido
        dato.put("celular", celular);//Celular
        dato.put("conApp", true);//conApp
        dato.put("correo", correo);//Correo
        dato.put("estado", "pendiente");//Estadosolicitud
        dato.put("foto", foto);//FOto
        dato.put("idCliente", idCliente);//idCliente
        dato.put("nombre", nombre);//Nombre
        dato.put("rol", "Pasajero");//Rol
        dato.put("tokenDevice", tokenDevice);//TokenDevice
        // The server replaces this placeholder with its own time in milliseconds since the epoch.
        dato.put("timestamp", ServerValue.TIMESTAMP);//Time Stamp

        //Modalidad
        if (modelo.params.tipoRegitroDeUna()) {
            dato.put("categoria", "A");//Categoria
            dato.put("centroCostos", "No aplica");//Centrocostos
            dato.put("estado", "aprobado");//Estadosolicitud
        } else if (modelo.params.tipoRegitroConNitYAprobacion() || modelo.params.tipoRegitroSinNitYAprobacion()) {
            dato.put("categoria", "A");//Categoria
            dato.put("centroCostos", "No aplica");//Centrocostos
            dato.put("estado", "pendiente");//Estadosolicitud
        }

        reference.setValue(dato);
        mListener.cargoRegistro();
    }
}
