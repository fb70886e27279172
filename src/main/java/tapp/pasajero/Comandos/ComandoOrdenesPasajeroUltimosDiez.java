/*
 * Loads orders from ordenes/historial whose pasajeros/<modelo.uid> child equals "empresarial",
 * parses each into a Servicio with its messages and ratings, and adds it to the Modelo singleton's
 * history. getTodasLasOrdenesPasajeroHistorial uses a value listener and stores every match, while
 * getOrdenesPasajeroHistorial uses a child listener and stores only finished orders. Both keep
 * their live listener in a Modelo map keyed by query. For each stored order with a driver id,
 * getDatosConductorHistorial, then getDatosConductorHistorialNormal, reads the driver and attaches
 * it to the order found again in Modelo by id. mListener is notified after batches, orders and
 * driver loads.
 */
package tapp.pasajero.Comandos;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;

import tapp.pasajero.Clases.Calificacion;
import tapp.pasajero.Clases.Conductor;
import tapp.pasajero.Clases.Mensajes;
import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Clases.Servicio;

public class ComandoOrdenesPasajeroUltimosDiez {
    /**
     * No-op implementation of the listener interface.
     */
    private static OnOrdenesPasajeroHistorialChangeListener sDummyCallbacks = new OnOrdenesPasajeroHistorialChangeListener() {
        @Override
        public void cargoUnaOrdenesPasajeroHistorial() {}

        @Override
        public void cargoHisTorialP() {}
    };
    /**
     * Shared Modelo singleton; each fetch method takes it again from Modelo.getInstance() before
     * use.
     */
    Modelo modelo;
    FirebaseDatabase database = FirebaseDatabase.getInstance();
    private OnOrdenesPasajeroHistorialChangeListener mListener;
    private FirebaseAuth mAuth = FirebaseAuth.getInstance();
    SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * Constructor for the fetch methods, which all call mListener from their callbacks.
     */
    public ComandoOrdenesPasajeroUltimosDiez(OnOrdenesPasajeroHistorialChangeListener listener) {
        mListener = listener;
    }

    public ComandoOrdenesPasajeroUltimosDiez() {
        modelo = Modelo.getInstance();
        modelo.getHistorial();
    }

    /**
     * The listener is kept in modelo.hijosListenerValue and stays registered until the next
     * modelo.pararListeners. Each change to any matching order reruns
     * onDataChange over the whole result set and calls adicionarNuevaOrdenHistorial again for
     * every order. The clear above runs only once, before registration.
     */
    public void getTodasLasOrdenesPasajeroHistorial(){
        modelo = Modelo.getInstance();
        modelo.getHistorial().clear();
        DatabaseReference reference = database.getReference("ordenes/historial/");
        // Example: with uid "u1" this matches every order whose pasajeros map contains
        // u1:"empresarial". Orders where u1 has any other value, or is absent, are left out.
        Query query = reference.orderByChild("pasajeros/"+modelo.uid).equalTo("empresarial");
        // addValueEventListener returns the listener it registers, so the map keeps the exact
        // query and listener pair needed to remove it later.
        modelo.hijosListenerValue.put(query, query.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // All matches share the same value under the ordered child, so the snapshot's
                // children come in key order.
                for(DataSnapshot data2:dataSnapshot.getChildren()){
                    Servicio servicio = new Servicio();
                    servicio.setOrigen(data2.child("origen").getValue().toString());
                    // Each finished order overwrites the field, so after the loop it holds the key
                    // of the last finished order in key order. For example, finished keys A and C
                    // with an active B leave C.
                    if(data2.child("estado").getValue().toString().equals("Finalizado")){
                        modelo.idUltimoServicioFinalizado = data2.getKey();
                    }
                    servicio.setEstado(data2.child("estado").getValue().toString());
                    servicio.setDestino(data2.child("destino").getValue().toString());
                    servicio.horaEnOrigen = data2.child("horaEnOrigen").getValue().toString();
                    servicio.setDireccionDestino(data2.child("direccionDestino").getValue().toString());
                    servicio.setFechaEnOrigen(data2.child("fechaEnOrigen").getValue().toString());
                    // Children read behind a null or hasChild check are optional. Every other
                    // child read here must exist, or getValue() returns null and toString throws,
                    // ending the loop for all remaining orders.
                    if(data2.child("asignadoPor").getValue()!=null) servicio.setAsignadoPor(data2.child("asignadoPor").getValue().toString());
                    if(data2.child("conductor").getValue()!=null) servicio.setIdConductor(data2.child("conductor").getValue().toString());
                    // Both spellings of the consecutive number are accepted. When both exist
                    // cosecutivoOrden wins, and when neither does the empty string is stored.
                    if(data2.hasChild("cosecutivoOrden")){
                        servicio.setCosecutivoOrden(data2.child("cosecutivoOrden").getValue().toString());
                    } else if(data2.hasChild("consecutivoOrden")){
                        servicio.setCosecutivoOrden(data2.child("consecutivoOrden").getValue().toString());
                    } else servicio.setCosecutivoOrden("");
                    servicio.setDireccionOrigen(data2.child("direccionOrigen").getValue().toString());
                    if(data2.hasChild("fechaEnDestino")) servicio.setFechaEnDestino(data2.child("fechaEnDestino").getValue().toString());
                    if(data2.hasChild("horaEnDestino")) servicio.setHoraEnDestino(data2.child("horaEnDestino").getValue().toString());
                    servicio.setHoraGeneracion(data2.child("horaGeneracion").getValue().toString());
                    servicio.setIdCliente(data2.child("idCliente").getValue().toString());
                    if(data2.child("matricula").getValue()!=null) servicio.setMatricula(data2.child("matricula").getValue().toString());
                    servicio.ruta = data2.child("ruta").getValue().toString();
                    servicio.setSolicitadoPor(data2.child("solicitadoPor").getValue().toString());
                    if(data2.child("tarifa").getValue()!=null)servicio.setTarifa(data2.child("tarifa").getValue().toString());
                    // The database delivers whole numbers as Long, which this cast relies on.
                    servicio.setTimeStamp((Long) data2.child("timestamp").getValue());
                    servicio.setId(data2.getKey());
                    // A missing mensajes or calificacion child has no children, so that loop adds
                    // nothing.
                    for(DataSnapshot data3:data2.child("mensajes").getChildren()){
                        Mensajes mensajes = new Mensajes();
                        mensajes.setId(data3.getKey());
                        mensajes.setHora(data3.child("hora").getValue().toString());
                        mensajes.setTexto(data3.child("texto").getValue().toString());
                        // Inserting at index 0 reverses snapshot order: messages m1, m2, m3 end up
                        // as m3, m2, m1.
                        servicio.notificaciones.add(0,mensajes);
                    }
                    for(DataSnapshot data3:data2.child("calificacion").getChildren()){
                        Calificacion calificacion = new Calificacion();
                        calificacion.setId(data3.getKey());
                        // This path records only each rating's observation;
                        // getOrdenesPasajeroHistorial also reads pasajero and a timestamp.
                        calificacion.setObervacion(data3.child("observacion").getValue().toString());
                        servicio.calificaciones.add(calificacion);
                    }
                    modelo.adicionarNuevaOrdenHistorial(servicio);
                    // The order must already be in Modelo here, because the asynchronous driver
                    // lookup finds it again through getOrdenHistorialNuevo(idOrden). An order that
                    // no driver took has none to look up.
                    if(servicio.getIdConductor()!=null) getDatosConductorHistorial(servicio.getIdConductor(),servicio.getId());
                }
                // Fires once per snapshot, even an empty one, before any driver lookup started
                // above has answered.
                mListener.cargoUnaOrdenesPasajeroHistorial();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        }));
    }

    /**
     * onChildAdded fires once for each existing matching order and then for each new one, and a
     * changed order is read again the same way. Removals and moves are ignored.
     */
    public void getOrdenesPasajeroHistorial(){
        modelo = Modelo.getInstance();
        modelo.getOrdenes().clear();
        DatabaseReference reference = database.getReference("ordenes/historial/");
        Query query = reference.orderByChild("pasajeros/"+modelo.uid).equalTo("empresarial");
        modelo.hijosListener.put(query, query.addChildEventListener(new ChildEventListener() {
            // Each order arrives alone here, so mListener is called once per order rather than
            // once per batch.
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                Servicio servicio = new Servicio();
                servicio.setOrigen(dataSnapshot.child("origen").getValue().toString());
                servicio.setEstado(dataSnapshot.child("estado").getValue().toString());
                servicio.setDestino(dataSnapshot.child("destino").getValue().toString());
                servicio.horaEnOrigen = dataSnapshot.child("horaEnOrigen").getValue().toString();
                servicio.setDireccionDestino(dataSnapshot.child("direccionDestino").getValue().toString());
                servicio.setFechaEnOrigen(dataSnapshot.child("fechaEnOrigen").getValue().toString());
                if(dataSnapshot.child("asignadoPor").getValue()!=null) servicio.setAsignadoPor(dataSnapshot.child("asignadoPor").getValue().toString());
                // Orders without a conductor child keep a null driver id, which later skips the
                // driver lookup.
                if(dataSnapshot.child("conductor").getValue()!=null) servicio.setIdConductor(dataSnapshot.child("conductor").getValue().toString());
                if(dataSnapshot.hasChild("cosecutivoOrden")){
                    servicio.setCosecutivoOrden(dataSnapshot.child("cosecutivoOrden").getValue().toString());
                } else if(dataSnapshot.hasChild("consecutivoOrden")){
                    servicio.setCosecutivoOrden(dataSnapshot.child("consecutivoOrden").getValue().toString());
                } else servicio.setCosecutivoOrden("");
                servicio.setDireccionOrigen(dataSnapshot.child("direccionOrigen").getValue().toString());
                if(dataSnapshot.hasChild("fechaEnDestino")) servicio.setFechaEnDestino(dataSnapshot.child("fechaEnDestino").getValue().toString());
                if(dataSnapshot.hasChild("horaEnDestino")) servicio.setHoraEnDestino(dataSnapshot.child("horaEnDestino").getValue().toString());
                servicio.setHoraGeneracion(dataSnapshot.child("horaGeneracion").getValue().toString());
                servicio.setIdCliente(dataSnapshot.child("idCliente").getValue().toString());
                if(dataSnapshot.child("matricula").getValue()!=null) servicio.setMatricula(dataSnapshot.child("matricula").getValue().toString());
                servicio.ruta = dataSnapshot.child("ruta").getValue().toString();
                servicio.setSolicitadoPor(dataSnapshot.child("solicitadoPor").getValue().toString());
                if(dataSnapshot.child("tarifa").getValue()!=null)servicio.setTarifa(dataSnapshot.child("tarifa").getValue().toString());
                servicio.setTimeStamp((Long) dataSnapshot.child("timestamp").getValue());
                servicio.setId(dataSnapshot.getKey());
                for(DataSnapshot data3:dataSnapshot.child("mensajes").getChildren()){
                    Mensajes mensajes = new Mensajes();
                    mensajes.setId(data3.getKey());
                    mensajes.setHora(data3.child("hora").getValue().toString());
                    mensajes.setTexto(data3.child("texto").getValue().toString());
                    servicio.notificaciones.add(0,mensajes);
                }
                for(DataSnapshot data3:dataSnapshot.child("calificacion").getChildren()){
                    Calificacion calificacion = new Calificacion();
                    calificacion.setId(data3.getKey());
                    calificacion.setObervacion(data3.child("observacion").getValue().toString());
                    // Ratings read on this path must also carry a pasajero child, or toString
                    // throws.
                    calificacion.setPasajero(data3.child("pasajero").getValue().toString());
                    calificacion.setTimestamp((Long) dataSnapshot.child("timestamp").getValue());
                    servicio.calificaciones.add(calificacion);
                }

                // Only finished orders are stored, and those with a driver get a driver lookup. The
                // listener is still notified for every order received.
                if(dataSnapshot.child("estado").getValue().toString().equals("Finalizado")){
                    modelo.adicionarNuevaOrdenHistorial(servicio);
                    if(servicio.getIdConductor()!=null) getDatosConductorHistorial(servicio.getIdConductor(),servicio.getId());
                }
                mListener.cargoUnaOrdenesPasajeroHistorial();
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                // Whether a re-read order replaces the stored one or adds a second copy depends on
                // adicionarNuevaOrdenHistorial.
                onChildAdded(dataSnapshot, s);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        }));
    }

    /**
     * Within this class only cargoUnaOrdenesPasajeroHistorial is called, from every parse and
     * driver callback, so implementations must expect many calls per load.
     */
    public interface OnOrdenesPasajeroHistorialChangeListener{
        public void cargoUnaOrdenesPasajeroHistorial();
        public void cargoHisTorialP();
    }

    /**
     * Precondition: idOrden has already been added to Modelo, because the result is attached
     * through getOrdenHistorialNuevo. Third-party drivers are tried first here, the reverse of
     * ComandoConductor's order. Only nombre, apellido and celular are read, so records lacking
     * correo or tokenDevice still load.
     */
    public void getDatosConductorHistorial(final String idConductor, final String idOrden){
        modelo = Modelo.getInstance();
        DatabaseReference reference = database.getReference("empresa/conductoresTerceros/"+idConductor);
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                    // Not a third-party driver: look it up among the company's own drivers
                    if(!dataSnapshot.exists()){
                        getDatosConductorHistorialNormal(idConductor,idOrden);
                    } else {
                        Conductor conductor = new Conductor();
                        // A driver record missing nombre, apellido or celular makes toString throw
                        // before anything is attached.
                        conductor.nombre = dataSnapshot.child("nombre").getValue().toString();
                        conductor.apellido = dataSnapshot.child("apellido").getValue().toString();
                        conductor.celular = dataSnapshot.child("celular").getValue().toString();
                        // The driver replaces any conductor already set on the stored order.
                        modelo.getOrdenHistorialNuevo(idOrden).conductor = conductor;
                    }
                    // This also runs when falling back to own drivers, so that path notifies
                    // twice: now, and again when the second read finds the driver.
                    mListener.cargoUnaOrdenesPasajeroHistorial();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * A driver id found in neither node leaves the order without driver data.
     */
    public void getDatosConductorHistorialNormal(final String idConductor, final String idOrden){
        // Second step of the lookup, reached only from getDatosConductorHistorial when the
        // third-party node is absent.
        modelo = Modelo.getInstance();
        DatabaseReference reference = database.getReference("empresa/conductores/"+idConductor);
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Returning early skips the notification, so an unknown driver produces only the
                // notice already sent by the first step.
                if(!dataSnapshot.exists()) return;
                Conductor conductor = new Conductor();
                conductor.nombre = dataSnapshot.child("nombre").getValue().toString();
                conductor.apellido = dataSnapshot.child("apellido").getValue().toString();
                conductor.celular = dataSnapshot.child("celular").getValue().toString();
               modelo.getOrdenHistorialNuevo(idOrden).conductor = conductor;
                mListener.cargoUnaOrdenesPasajeroHistorial();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }
}
