/*
 * Reads, writes, watches and archives passenger orders in the Firebase Realtime Database, and
 * keeps the shared Modelo singleton in step with them. An active order lives under
 * ordenes/pendientes. When it ends it is copied to ordenes/historial under the same key and then
 * deleted from pendientes. The draft a passenger is composing sits under
 * usuarios/<uid>/currentService. Every snapshot, whether from a one-time read or a live child
 * listener, passes through leerOrden to become a Servicio, and results reach callers only through
 * the small callback interfaces declared beside each method. Order numbers come from a per-company
 * counter raised by a transaction, and state changes that must not race with other clients also
 * use transactions.
 */
package tapp.pasajero.Comandos;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.firebase.client.ServerValue;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import tapp.pasajero.Clases.Calificacion;
import tapp.pasajero.Clases.Conductor;
import tapp.pasajero.Clases.Empresa;
import tapp.pasajero.Clases.Mensajes;
import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Clases.Pasajero;
import tapp.pasajero.Clases.Servicio;
import tapp.pasajero.Clases.Ubicacion;
import tapp.pasajero.Clases.UbicacionPasajero;
import tapp.pasajero.sistema.Utility;

public class CmdOrden {

    /**
     * Instance fields. The static methods below cannot read them; each static method fetches its
     * own Modelo and database on every call.
     */
    Modelo modelo;
    FirebaseDatabase database = FirebaseDatabase.getInstance();
    private FirebaseAuth mAuth = FirebaseAuth.getInstance();
    /**
     * Day/month/year pattern with a four-digit year and zero-padded day and month.
     */
    SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * Callback for getUnaOrden. It receives the parsed order, or null when the key holds no data.
     */
    public interface OnCargoUnaOrden{
        public void cargo(Servicio servicio);
    }

    /**
     * Reads ordenes/pendientes/<idOrden> once. The listener is called only when the read succeeds;
     * a cancelled read calls nothing, so a caller waiting on it gets no signal. When the key does
     * not exist, leerOrden returns null and that null is passed straight to cargo.
     */
    public static void getUnaOrden(String idOrden,final OnCargoUnaOrden listener){
        Modelo modelo=Modelo.getInstance();
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference mDatabase=database.getReference("ordenes/pendientes/"+idOrden);

        mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                Servicio srv=leerOrden(snapshot);
                listener.cargo(srv);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    public interface OnOrdenesListener{
        /**
         * nueva gets the id of an order already placed in Modelo. modificada also gets the boolean
         * returned by the Modelo add or delete call for that order. eliminada carries no id.
         */
        public void nueva(String srvId);
        public void modificada(String srvId,boolean seActualizoEnModelo);
        public void eliminada();
    }

    /**
     * Live listener over pending orders that list the current user as empresarial under pasajeros,
     * so orders where the user appears only as particular are not delivered. Each event parses the
     * child with leerOrden, updates Modelo, then notifies the listener. The listener stays
     * attached and is recorded in modelo.hijosListener, keyed by its query.
     */
    public static void getOrdenesPasajero(final OnOrdenesListener listener){
        final Modelo modelo=Modelo.getInstance();

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference mDatabase=database.getReference("ordenes/pendientes/");

        // orderByChild on pasajeros/<uid> combined with equalTo matches only children whose entry
        // for this uid is exactly empresarial. For example, {uidA: empresarial, uidB: particular}
        // matches for uidA but not for uidB.
        Query query=mDatabase.orderByChild("pasajeros/"+modelo.uid).equalTo("empresarial");

        ChildEventListener cel=new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String s) {
                Servicio nuevaOrden=leerOrden(snapshot);
                // An order that arrives already marked NoAtendido is not shown; it is sent to
                // historial instead. Once that move deletes it from pendientes, this same listener
                // sees a removal, and the NoAtendido check in onChildRemoved skips it.
                if(nuevaOrden.estado.equals("NoAtendido")){
                    moverOrdenAlHistorico(nuevaOrden.id);
                    return;
                }
                else{
                    modelo.addServicio(nuevaOrden);
                    listener.nueva(nuevaOrden.id);
                }
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String s) {
                Servicio nuevaOrden=leerOrden(snapshot);
                if(nuevaOrden.estado.equals("NoAtendido")){
                    return;
                }
                // The boolean returned by addServicio is passed through to the listener as
                // seActualizoEnModelo.
                boolean seAgregoAlModelo=modelo.addServicio(nuevaOrden);
                listener.modificada(nuevaOrden.id,seAgregoAlModelo);
            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
                Servicio nuevaOrden=leerOrden(snapshot);
                if(nuevaOrden.estado.equals("NoAtendido")){
                    return;
                }
                // The snapshot here is the last value before deletion. Its id is used to find the
                // Modelo copy, and that object is removed from modelo.servicios.
                modelo.servicios.remove(modelo.getOrdenById(nuevaOrden.id));
                listener.eliminada();
            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String s) {
                // A move in query order is handled exactly like a change.
                Servicio nuevaOrden=leerOrden(snapshot);
                if(nuevaOrden.estado.equals("NoAtendido")){
                    return;
                }
                boolean seAgregoAlModelo=modelo.addServicio(nuevaOrden);
                listener.modificada(nuevaOrden.id,seAgregoAlModelo);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // Only logs; the listener gets no call when the query is cancelled.
                Log.i("ERROR","error en getOrdenesPasajero");
            }
        };

        // The query and its listener are kept together in Modelo, because detaching a child
        // listener later needs the very same listener object and query.
        query.addChildEventListener(cel);
        modelo.hijosListener.put(query,cel);
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////


    public static void getOrdenenPasajeroByIdEnHistorial(String idServ,final OnOrdenesListener listener){
        // Reads one historial order by key, once. A missing key returns silently with no callback.
        // Unlike getOrdenesHistorialPasajero, the order goes into Modelo through addServicio, the
        // same list the pending listeners fill, and the listener gets nueva.
        final Modelo modelo=Modelo.getInstance();

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference mDatabase=database.getReference("ordenes/historial/"+idServ);

        mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if(snapshot.getValue()==null)
                    return;
                Servicio nuevaOrden=leerOrden(snapshot);
                Log.i("ESTADO:",nuevaOrden.estado+" en added");
                modelo.addServicio(nuevaOrden);
                listener.nueva(nuevaOrden.id);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Live listener over archived orders that list the current user as empresarial. Cancelled
     * orders are kept out of Modelo's archived list: they are skipped when first seen and deleted
     * when a change or move reports them as Cancelado. Removals only notify the listener and leave
     * Modelo untouched. This listener is not stored in modelo.hijosListener.
     */
    public static void getOrdenesHistorialPasajero(final OnOrdenesListener listener){
        final Modelo modelo=Modelo.getInstance();

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference mDatabase=database.getReference("ordenes/historial/");

        Query query= mDatabase.orderByChild("pasajeros/"+modelo.uid).equalTo("empresarial");

        query.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String s) {
                Servicio nuevaOrden=leerOrden(snapshot);
                if(nuevaOrden.estado.equals("Cancelado"))
                    return;
                modelo.addServicioViejitas(nuevaOrden);
                listener.nueva(nuevaOrden.id);
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String s) {
                Servicio nuevaOrden=leerOrden(snapshot);

                if(nuevaOrden.estado.equals("Cancelado")){
                    // For a Cancelado change, the flag passed on is the result of
                    // deleteServicioViejitas, so it reports a deletion rather than an addition.
                    boolean seEliminoDelModelo=modelo.deleteServicioViejitas(nuevaOrden);
                    listener.modificada(nuevaOrden.id,seEliminoDelModelo);
                    return;
                }
                boolean seAgregoAlModelo=modelo.addServicioViejitas(nuevaOrden);
                listener.modificada(nuevaOrden.id,seAgregoAlModelo);
            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
                // No parsing here: the listener is told something was removed, without an id.
                listener.eliminada();
            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String s) {
                Servicio nuevaOrden=leerOrden(snapshot);
                if(nuevaOrden.estado.equals("Cancelado")){
                    boolean seEliminoDelModelo=modelo.deleteServicioViejitas(nuevaOrden);
                    listener.modificada(nuevaOrden.id,seEliminoDelModelo);
                    return;
                }

                boolean seAgregoAlModelo=modelo.addServicioViejitas(nuevaOrden);
                listener.modificada(nuevaOrden.id,seAgregoAlModelo);
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
    }

    /**
     * Saves the draft in modelo.currentService to usuarios/<uid>/currentService with
     * updateChildren, which replaces only the top-level keys present in the map. A key left out
     * this time, such as ubicacionDestino after the draft becomes abierto, keeps its earlier
     * stored value. Nested maps such as pasajeros are one child each and are replaced whole.
     */
    public static void saveCurrentService(boolean conTimestamp){

        Modelo modelo=Modelo.getInstance();

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference ref=database.getReference("usuarios/"+modelo.uid+ "/currentService");

        Servicio serv=modelo.currentService;

        Map<String, Object> datosServicio = new HashMap<>();

        // A null or empty destino falls back to origen. For example, origen X with an empty
        // destino saves destino X.
        if(serv.destino==null || serv.destino.equals(""))
            datosServicio.put("destino",serv.origen);
        else
            datosServicio.put("destino",serv.destino);

        datosServicio.put("diasServicio",serv.diasServicio);
        datosServicio.put("direccionDestino",serv.direccionDestino);
        datosServicio.put("direccionOrigen",serv.direccionOrigen);
        datosServicio.put("fechaEnOrigen",serv.fechaEnOrigen);
        datosServicio.put("horaEnOrigen",serv.horaEnOrigen);
        datosServicio.put("horasServicio",serv.horasServicio);
        datosServicio.put("observaciones",serv.observaciones);
        datosServicio.put("origen",serv.origen);

        datosServicio.put("dragOrigen",serv.dragOrigen);
        datosServicio.put("dragDestino",serv.dragDestino);

        datosServicio.put("estado",serv.estado);

        // With conTimestamp, origenTimestamp is written as ServerValue.TIMESTAMP, while the
        // in-memory copy gets the device clock straight away so leerOrden-style readers of the
        // local object have a number.
        if(conTimestamp) {
            datosServicio.put("origenTimestamp", ServerValue.TIMESTAMP);
            modelo.currentService.origenTimestamp=new Date().getTime();
        }

        Map<String, Object> ubicacionOrgen= new HashMap<String,Object>();
        if(serv.ubiOrigen!=null){
            ubicacionOrgen.put("lat",serv.ubiOrigen.latitud);
            ubicacionOrgen.put("lon",serv.ubiOrigen.longitud);
            datosServicio.put("ubicacionOrigen",ubicacionOrgen);
        }

        Map<String, Object> ubicacionDestino= new HashMap<String,Object>();
        // An open service (abierto) saves no destination coordinates. leerOrden sets abierto back
        // from a destino of ABIERTO.
        if(serv.abierto==false) {
            if (serv.ubiDestino != null) {

                ubicacionDestino.put("lat", serv.ubiDestino.latitud);
                ubicacionDestino.put("lon", serv.ubiDestino.longitud);
                datosServicio.put("ubicacionDestino", ubicacionDestino);
            }
        }

        datosServicio.put("ruta",serv.getRuta());
        datosServicio.put("tipoVehiculo",serv.getTipoVehiculo());

        Map<String, Object> pasajeros= new HashMap<String,Object>();
        // The current user is entered first as empresarial, which is the value the pasajeros/<uid>
        // queries in this class match on.
        pasajeros.put(modelo.uid,"empresarial");

        for(Pasajero p:modelo.currentService.pasajerosEmp) {
            // A company passenger with no uid is given the current user's uid in place, which
            // changes that Pasajero object inside currentService. Its map entry then lands on the
            // user's own key.
            if(p.uid==null)
                p.uid=modelo.uid;
            pasajeros.put(p.uid,"empresarial");
        }

        // Particular passengers are added after the company ones, so a uid present in both lists
        // ends up as particular.
        for(Pasajero p:modelo.currentService.pasajerosPart)
            pasajeros.put(p.uid,"particular");

        datosServicio.put("pasajeros",pasajeros);


        // A DatabaseException raised while building the write is caught and logged together with
        // the whole map. No completion listener is passed, so a failure of the asynchronous write
        // itself is not observed.
        try{
            ref.updateChildren(datosServicio);
        }
        catch(DatabaseException e){
            Log.i("ERROR al salvar",e.getMessage());
            Log.i("ERROR al salvar",datosServicio.toString());
        }
    }


    public interface OnCurrentService{
        public void cargoCurrent();
    }


    /**
     * Loads the saved draft into modelo.currentService once. A missing draft (leerOrden returns
     * null) or one whose origen fails modelo.ciudadEsValida is replaced by a new empty Servicio,
     * so the field is set before cargoCurrent runs. Both branches clear modoResureccion. A
     * cancelled read never calls the listener.
     */
    public static void getCurrentService(final OnCurrentService listener){

        final Modelo modelo=Modelo.getInstance();

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference serviceRef=database.getReference("usuarios/"+modelo.uid+
                "/currentService");

        serviceRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snap) {
                Servicio serv=leerOrden(snap);
                if(serv==null || modelo.ciudadEsValida(serv.origen)==false){
                    modelo.currentService=new Servicio();
                    modelo.currentService.modoResureccion=false;
                    listener.cargoCurrent();
                }
                else{
                    serv.modoResureccion=false;
                    modelo.currentService=serv;
                    listener.cargoCurrent();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }


    /**
     * Deletes the whole saved draft node. modelo.currentService in memory is left as it is.
     */
    public static  void deleteCurrenteService(){
        Modelo modelo=Modelo.getInstance();

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference ref=database.getReference("usuarios/"+modelo.uid+"/currentService");
        ref.removeValue();
    }

    /**
     * Builds a Servicio from an order snapshot, reading each child only when it is present, so
     * missing fields keep the Servicio defaults. Some parts are filled in after it returns: the
     * driver is requested through ComandoConductor.getConductor, and company passengers not cached
     * in modelo.empresa are fetched and appended by a callback. As a result, pasajerosEmp may
     * still grow after the caller has the object.
     */
    public static Servicio leerOrden(DataSnapshot snap){
        final Modelo modelo=Modelo.getInstance();

        final Servicio nuevaOrden=new Servicio();

        // The Servicio built above is discarded here; every caller has to cope with a null result.
        if(snap.getValue()==null)
            return null;


        long segundos_espera=0;
        if(snap.hasChild("origenTimestamp")) {
            // The value is parsed from its string form, so either a stored Long or a numeric
            // string is accepted.
            nuevaOrden.origenTimestamp= Long.parseLong(snap.child("origenTimestamp").getValue().toString());
            segundos_espera=(new Date().getTime()-nuevaOrden.origenTimestamp)/1000;
        }

        nuevaOrden.id=snap.getKey();

        if(snap.hasChild("conductor")){
            nuevaOrden.idConductor=snap.child("conductor").getValue().toString();
            // An empty conductor string means no driver is assigned; only a non-empty id triggers
            // the driver lookup.
            if(nuevaOrden.idConductor.equals("")==false)
                ComandoConductor.getConductor(nuevaOrden,nuevaOrden.idConductor);
        }

        if(snap.hasChild("origen")){
            nuevaOrden.setOrigen(snap.child("origen").getValue().toString());
        }

        if(snap.hasChild("estado")){
            nuevaOrden.setEstado(snap.child("estado").getValue().toString());

        }

        if(snap.hasChild("destino")){
            nuevaOrden.setDestino(snap.child("destino").getValue().toString());
            // ABIERTO in destino marks an open-ended service. It also feeds the indefinido check
            // at the end.
            if(nuevaOrden.destino.equals("ABIERTO"))
                nuevaOrden.abierto=true;
        }

        if(snap.hasChild("horaEnOrigen"))
            nuevaOrden.horaEnOrigen=snap.child("horaEnOrigen").getValue().toString();

        if(snap.hasChild("direccionDestino")){
            nuevaOrden.direccionDestino=snap.child("direccionDestino").getValue().toString();
            // Sin definir is what crearOrden writes when no destination address was given; it is
            // turned back into an empty string for the app.
            if(nuevaOrden.direccionDestino.equals("Sin definir"))
                nuevaOrden.direccionDestino="";
        }

        if(snap.hasChild("fechaEnOrigen"))
            nuevaOrden.setFechaEnOrigen(snap.child("fechaEnOrigen").getValue().toString());

        if(snap.hasChild("fechaGeneracion"))
            nuevaOrden.fechaGeneracion=snap.child("fechaGeneracion").getValue().toString();

        if(snap.hasChild("tipoVehiculo"))
            nuevaOrden.setTipoVehiculo(snap.child("tipoVehiculo").getValue().toString());

        if(snap.hasChild("tipoVehiculoAsignado"))
            nuevaOrden.setTipoVehiculoAsigando(snap.child("tipoVehiculoAsignado").getValue().toString());

        if(snap.hasChild("observaciones"))
            nuevaOrden.observaciones=snap.child("observaciones").getValue().toString();

        // cosecutivoOrden is checked before consecutivoOrden, which is the key crearOrden writes.
        // When neither is present, the order number is an empty string.
        if(snap.hasChild("cosecutivoOrden"))
            nuevaOrden.setCosecutivoOrden(snap.child("cosecutivoOrden").getValue().toString());

        else if(snap.hasChild("consecutivoOrden"))
            nuevaOrden.setCosecutivoOrden(snap.child("consecutivoOrden").getValue().toString());

        else
            nuevaOrden.setCosecutivoOrden("");

        if(snap.hasChild("direccionOrigen"))
            nuevaOrden.setDireccionOrigen(snap.child("direccionOrigen").getValue().toString());

        if(snap.hasChild("horaGeneracion"))
            nuevaOrden.setHoraGeneracion(snap.child("horaGeneracion").getValue().toString());

        if(snap.hasChild("idCliente"))
            nuevaOrden.setIdCliente(snap.child("idCliente").getValue().toString());

        // matricula is copied both to the order and to vehiculo.placa. Without it, the order's
        // matricula becomes an empty string while the vehicle plate keeps its default.
        if(snap.hasChild("matricula")) {
            nuevaOrden.setMatricula(snap.child("matricula").getValue().toString());
            nuevaOrden.vehiculo.placa=snap.child("matricula").getValue().toString();
        }
        else
            nuevaOrden.setMatricula("");

        if(snap.hasChild("color")) {
            nuevaOrden.vehiculo.color=snap.child("color").getValue().toString();
        }

        if(snap.hasChild("referencia")) {
            nuevaOrden.vehiculo.referencia=snap.child("referencia").getValue().toString();
        }

        if(snap.hasChild("marca")) {
            nuevaOrden.vehiculo.marca=snap.child("marca").getValue().toString();
        }

        // These casts expect stored booleans; any other stored type throws a ClassCastException
        // out of leerOrden.
        if(snap.hasChild("envioPuntoRecogida"))
            nuevaOrden.envioPuntoRecogida=(boolean)snap.child("envioPuntoRecogida").getValue();

        if(snap.hasChild("servicioInmediato"))
            nuevaOrden.pedirYa=(boolean)snap.child("servicioInmediato").getValue();

        if(snap.hasChild("ruta")) {

            // ruta is split on hyphens into trayectos and also kept whole. For example, A-B-C
            // appends A, B and C to trayectos and stores A-B-C in ruta.
            String arregloTrayectos[]=snap.child("ruta").getValue().toString().split("-");

            for(String trayecto:arregloTrayectos){
                nuevaOrden.trayectos.add(trayecto);
            }
            nuevaOrden.ruta=snap.child("ruta").getValue().toString();
        }

        if(snap.hasChild("horasServicio"))
            nuevaOrden.horasServicio=snap.child("horasServicio").getValue().toString();

        if(snap.hasChild("diasServicio"))
            nuevaOrden.diasServicio=snap.child("diasServicio").getValue().toString();




        if(snap.hasChild("solicitadoPor")) {
            nuevaOrden.setSolicitadoPor(snap.child("solicitadoPor").getValue().toString());

        }

        // A missing tarifa becomes an empty string rather than staying unset.
        if(snap.hasChild("tarifa"))
            nuevaOrden.setTarifa(snap.child("tarifa").getValue().toString());
        else
            nuevaOrden.setTarifa("");

        // The cast to Long requires timestamp to be stored as a whole number, which is what a
        // server timestamp resolves to.
        if(snap.hasChild("timestamp"))
            nuevaOrden.setTimeStamp((Long)snap.child("timestamp").getValue());

        nuevaOrden.setId(snap.getKey());



        // notificaciones empresariales -------------------------------------------------
        if(snap.hasChild("mensajes")){
            // Children arrive in key order. Each message is inserted at the front of
            // notificaciones and appended to mensajes, so keys k1, k2, k3 give notificaciones k3,
            // k2, k1 and mensajes k1, k2, k3. Every message child needs hora, texto and timestamp,
            // or the toString call or the cast throws.
            for(DataSnapshot m : snap.child("mensajes").getChildren()){
                Mensajes mensaje=new Mensajes();
                mensaje.setId(m.getKey());
                mensaje.setHora(m.child("hora").getValue().toString());
                mensaje.setTexto(m.child("texto").getValue().toString());
                mensaje.setTimestamp((Long)m.child("timestamp").getValue());
                nuevaOrden.notificaciones.add(0,mensaje);
                nuevaOrden.mensajes.add(mensaje);
            }
        }
        // fin notificaciones ---------------------------------------------------------------


        if(snap.hasChild("pasajeros")){
            for(DataSnapshot p:snap.child("pasajeros").getChildren()){
                String tipo=p.getValue().toString();
                if(tipo.equals("empresarial")){
                    // The current user's own entry is skipped, so pasajerosEmp holds only the
                    // other company passengers.
                    if(p.getKey().equals(modelo.uid))
                        continue;
                    Pasajero pas=modelo.empresa.getPasajeroEmpresarialById(p.getKey());
                    if(pas!=null){
                        nuevaOrden.pasajerosEmp.add(pas);
                    }
                    else{
                        // The passenger is fetched asynchronously and appended to pasajerosEmp
                        // whenever the callback runs, which can be after leerOrden has returned.
                        ComandoPasajero.getPasajero(p.getKey(), new ComandoPasajero.OnPasajeroChangeListener() {
                            @Override
                            public void cargoPasajero(Pasajero pas) {
                                nuevaOrden.pasajerosEmp.add(pas);
                            }
                        });
                    }
                }
                if(tipo.equals("particular")){
                    // Particular passengers are taken only from the user's own friend list; an id
                    // not found there is left out of the order.
                    Pasajero pas=modelo.pasajero.getPasajeroAmigoById(p.getKey());
                    if(pas!=null){
                        nuevaOrden.pasajerosPart.add(pas);
                    }
                }
            }
        }

        if(snap.hasChild("calificacion")){
            for(DataSnapshot c:snap.child("calificacion").getChildren()){
                // Only ratings written by the current user are kept, and any such rating marks the
                // order as yaCalificado. Each kept entry must have valor and observacion.
                if(c.child("pasajero").getValue().toString().equals(modelo.uid)){
                    nuevaOrden.yaCalificado=true;
                    Calificacion calificacion=new Calificacion();
                    calificacion.valor=Float.valueOf(c.child("valor").getValue().toString());
                    calificacion.obervacion=c.child("observacion").getValue().toString();
                    calificacion.pasajero=c.child("pasajero").getValue().toString();
                    nuevaOrden.calificaciones.add(calificacion);
                }
            }
        }

        if(snap.hasChild("ubicacionOrigen")){
            DataSnapshot uo=snap.child("ubicacionOrigen");
            Ubicacion ubi=new Ubicacion();
            ubi.latitud=(Double)uo.child("lat").getValue();
            ubi.longitud=(Double)uo.child("lon").getValue();
            nuevaOrden.ubiOrigen=ubi;
        }

        if(snap.hasChild("ubicacionDestino")){
            DataSnapshot ud=snap.child("ubicacionDestino");
            Ubicacion ubi=new Ubicacion();
            ubi.latitud=(Double)ud.child("lat").getValue();
            ubi.longitud=(Double)ud.child("lon").getValue();
            nuevaOrden.ubiDestino=ubi;
        }

        // child on a missing key yields an empty snapshot, so the loop below runs zero times when
        // there is no ubicacion node. Each point is inserted at the front, which leaves the list
        // in reverse key order.
        DataSnapshot dsUbicacion=snap.child("ubicacion");
        nuevaOrden.ubicacionPasajeroGPsses.clear();
        for(DataSnapshot d:dsUbicacion.getChildren()){
            UbicacionPasajero up=new UbicacionPasajero();
            up.setPathUbicacion(d.getKey());
            up.setLat((Double)d.child("lat").getValue());
            up.setLon((Double)d.child("lon").getValue());
            up.setTimestamp((Long)d.child("timestamp").getValue());
            up.setPasajero(d.child("pasajero").getValue().toString());
            nuevaOrden.ubicacionPasajeroGPsses.add(0,up);
        }

        if(nuevaOrden.destino!=null) {
            // indefinido requires an open destino together with empty diasServicio and
            // horasServicio. Both fields must be non-null at this point, because equals is called
            // on them.
            if (nuevaOrden.destino.equals("ABIERTO") && nuevaOrden.diasServicio.equals("") && nuevaOrden.horasServicio.equals(""))
                nuevaOrden.indefinido = true;
        }

        return nuevaOrden;
    }

    public interface OnValidarListener{
        void valido();
    }

    /**
     * Checks once whether usuarios/<uid> holds any data and records the answer as a text flag in
     * modelo.validaUsuario before calling valido. A cancelled read sets nothing and calls nothing.
     */
    public static void validarUsuario(final OnValidarListener listener){

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        final Modelo modelo=Modelo.getInstance();
        DatabaseReference usuarioRef=database.getReference("usuarios/"+modelo.uid);
        usuarioRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if(snapshot.getValue()==null){
                    System.out.print("No exise");
                    modelo.validaUsuario="No exise";
                }
                else{
                    System.out.print("Si exise");
                    modelo.validaUsuario="Si exise";
                }


                listener.valido();


            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Cancels a pending order on behalf of the current passenger. The order must already be in
     * Modelo, because its number, places, date and hour are read from it to build the notice.
     * Company passengers are notified first, then the driver once CmdParams has loaded it. The
     * state is then written as Cancelado with the time and the canceller. When mover is true, the
     * order moves to historial after that write completes, whatever its outcome.
     */
    public static void cancelarOrden(final String idOrden,final boolean mover){
        final Modelo modelo=Modelo.getInstance();

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        final DatabaseReference mDatabase=database.getReference("ordenes/pendientes/"+idOrden);
        final Servicio orden=modelo.getOrdenById(idOrden);
        String msgEmp="El servicio "+orden.cosecutivoOrden+" origen: "+orden.origen+", destino:"+orden.destino;
        // For example, number 12, origen X, destino Y, date D and hour H give: El servicio 12
        // origen: X, destino:Y, para el día D H ha sido cancelado.
        final String msgFinal=msgEmp+", para el día "+orden.fechaEnOrigen+" "+orden.horaEnOrigen+" ha sido cancelado";



        CmdNoti.sendMensaje(orden.getListaTokensEmpresariales(),"Lo sentimos",msgFinal);

        // The driver notice is sent only when the order has a driver id, and it goes to the token
        // held in orden.conductor.
        if(orden.idConductor!=null) CmdParams.getConductor(orden.idConductor, new CmdParams.OnCargoConductor() {
            @Override
            public void cargoConductor(Conductor conductor) {

                ArrayList<String> tokens=new ArrayList<>();
                tokens.add(orden.conductor.token);
                CmdNoti.sendMensaje(tokens,"Lo sentimos",msgFinal);

            }
        });


        Map<String, Object> updateEstado = new HashMap<>();
        updateEstado.put("estado","Cancelado");
        updateEstado.put("fechaEnCancelado", Utility.getFechaHora());
        updateEstado.put("canceladoPor",modelo.pasajero.uid);

        // Moving waits for this completion, so the copy in historial already carries the Cancelado
        // fields.
        mDatabase.updateChildren(updateEstado, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(@Nullable DatabaseError error, @NonNull DatabaseReference ref) {
                if(mover)
                    moverOrdenAlHistorico(idOrden);
            }
        });



    }


    /**
     * Moves a pending order to historial. The existence check up front avoids copying a missing
     * order, since writing null to the historial key would delete whatever is stored there.
     * moverRegistro then reads the source again by itself.
     */
    public static void moverOrdenAlHistorico(String srvId){

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        final DatabaseReference referenciaOrden=database.getReference("ordenes/pendientes/"+srvId);
        final DatabaseReference referenciaHistoricoOrden=database.getReference("ordenes/historial/"+srvId);

        referenciaOrden.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if(snapshot.getValue()==null)
                    return;
                CmdOrden.moverRegistro(referenciaOrden,referenciaHistoricoOrden);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }


    /**
     * Moves a pending order to historial and afterwards stamps fechaEn<estado> on the archived
     * copy. For example, estado Cancelado writes fechaEnCancelado.
     */
    public static void moverServicioAHistorico(final String srvId,final String estado){

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        final DatabaseReference referenciaOrden=database.getReference("ordenes/pendientes/"+srvId);
        final DatabaseReference referenciaHistoricoOrden=database.getReference("ordenes/historial/"+srvId);

        CmdOrden.moverRegistroConFecha(referenciaOrden,referenciaHistoricoOrden,srvId,estado);
    }

    /**
     * The source is usuarios/<uid>/<servicio.id>, directly under the user node, and the target
     * uses the same id under historial.
     */
    public static void moverSCurrenteServicioAHistorico(final String uid,final Servicio servicio){

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        final DatabaseReference referenciaOrden=database.getReference("usuarios/"+uid+"/"+servicio.id);
        final DatabaseReference referenciaHistoricoOrden=database.getReference("ordenes/historial/"+servicio.id);

        CmdOrden.moverRegistro(referenciaOrden,referenciaHistoricoOrden);

    }


    /**
     * Copies fromPath to toPath, then deletes fromPath only when the copy succeeded, so a failed
     * write leaves the original in place. Between the two steps the record exists at both paths.
     * The source is not checked for emptiness here, so callers that need that check do it
     * themselves.
     */
    public static void moverRegistro(final DatabaseReference fromPath, final DatabaseReference toPath){
        fromPath.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                final Modelo modelo=Modelo.getInstance();
                toPath.setValue(snapshot.getValue(), new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError firebaseError, DatabaseReference firebase) {
                        if (firebaseError != null) {
                            Log.d("error", "Error al mover registros historico");
                        } else {
                            fromPath.removeValue();
                        }
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {
                Log.d("firebaseError", "error intentando copiar datos historico");
            }
        });
    }

    /**
     * Writes the current date and time to fechaEn<est>, under historial when enHistorial is true
     * and under pendientes otherwise.
     */
    public static void setEstadoFechaCambioEstado(final String srv, final boolean enHistorial, final String est){
        FirebaseDatabase database = FirebaseDatabase.getInstance();

        DatabaseReference rservicio;

        if(enHistorial)
            rservicio=database.getReference("ordenes/historial/"+srv+"/fechaEn"+est);
        else
            rservicio=database.getReference("ordenes/pendientes/"+srv+"/fechaEn"+est);

            // est is appended as given, so the key follows the caller's spelling of the state
            // name.
            rservicio.setValue(Utility.getFechaHora());

    }


    /**
     * Same copy-then-delete as moverRegistro, plus the state date. The date goes under historial
     * after the removal is requested, so it lands on the archived copy and not on the deleted
     * source.
     */
    public static void moverRegistroConFecha(final DatabaseReference fromPath, final DatabaseReference toPath, final String idServ, final String estado){

        fromPath.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                final Modelo modelo=Modelo.getInstance();
                toPath.setValue(snapshot.getValue(), new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError firebaseError, DatabaseReference firebase) {
                        if (firebaseError != null) {
                            Log.d("error", "Error al mover registros historico");
                        } else {
                            fromPath.removeValue();

                            setEstadoFechaCambioEstado(idServ,true,estado);
                        }
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {
                Log.d("firebaseError", "error intentando copiar datos historico");
            }
        });
    }

    public static interface OnCrearOrden{
        /**
         * creada gets the push key the order was written under; fallo follows only a failed write
         * of the order.
         */
        void creada(String idServicio);
        void fallo();
    }

    /**
     * Creates a new pending order from modelo.currentService. A key is generated locally first,
     * then a company order number is reserved. Only inside that callback is the order built and
     * written, so a reservation that does not commit calls neither creada nor fallo. Building the
     * map also edits currentService in place: an empty destino becomes origen, an empty
     * destination address becomes Sin definir, and empty observaciones become Sin observaciones.
     */
    public static void crearOrden(boolean servicioInmediato, Context context, OnCrearOrden listener){
        final Modelo modelo=Modelo.getInstance();

        FirebaseDatabase db = FirebaseDatabase.getInstance();
        final String idServicice=db.getReference("ordenes/pendientes/").push().getKey();
        final DatabaseReference finalRef=db.getReference("ordenes/pendientes/"+idServicice);

        reservarNumeroOrden(new OnReservaNumeroOrden() {
            @Override
            public void reservaExistosa(int consecutivo) {

                Empresa emp=modelo.empresa;
                Servicio currentServ=modelo.currentService;

                Map<String, Object> datosServicio = new HashMap<>();

                // Utility.llenarCeros combines the company's inicialesConsecutivo with the
                // reserved number to form the stored order number.
                datosServicio.put("consecutivoOrden",Utility.llenarCeros(emp.inicialesConsecutivo, consecutivo));
                // This first put may store null; the second put on the same key below replaces it
                // with the filled-in destino.
                datosServicio.put("destino",currentServ.destino);
                if(currentServ.destino==null || currentServ.destino.equals(""))
                    currentServ.destino=currentServ.origen;
                datosServicio.put("destino",currentServ.destino);
                datosServicio.put("diasServicio",currentServ.diasServicio);
                if(currentServ.direccionDestino==null || currentServ.direccionDestino.equals(""))
                    currentServ.direccionDestino="Sin definir";
                datosServicio.put("direccionDestino",currentServ.direccionDestino);
                datosServicio.put("direccionOrigen",currentServ.direccionOrigen);
                datosServicio.put("fechaEnOrigen",currentServ.fechaEnOrigen);
                datosServicio.put("fechaGeneracion",Utility.convertDateToString(new Date()));
                datosServicio.put("horaEnOrigen",currentServ.horaEnOrigen);
                datosServicio.put("horaGeneracion",Utility.getHora());
                datosServicio.put("horasServicio",currentServ.horasServicio);
                datosServicio.put("idCliente",emp.id);
                datosServicio.put("conSonidoDireccion",false);
                datosServicio.put("systemDevice","Android");
                datosServicio.put("version",Utility.getVersionParaUsuario(context));
                if(currentServ.observaciones==null || currentServ.observaciones.equals(""))
                    currentServ.observaciones="Sin observaciones";
                datosServicio.put("observaciones",currentServ.observaciones);
                datosServicio.put("origen",currentServ.origen);
                datosServicio.put("solicitadoPor",modelo.uid);
                // A server time placeholder; leerOrden later reads the resolved value back as a
                // Long.
                datosServicio.put("timestamp", ServerValue.TIMESTAMP);

                // A passenger in category A goes straight to NoAsignado; any other category starts
                // at SinConfirmar.
                if(modelo.pasajero.categoria.equals("A"))
                    datosServicio.put("estado","NoAsignado");
                else
                    datosServicio.put("estado","SinConfirmar");

                Map<String, Object> ubicacionOrgen= new HashMap<String,Object>();

                // ubiOrigen must be set before calling, because it is dereferenced
                // unconditionally.
                ubicacionOrgen.put("lat",currentServ.ubiOrigen.latitud);
                ubicacionOrgen.put("lon",currentServ.ubiOrigen.longitud);

                Map<String, Object> ubicacionDestino= new HashMap<String,Object>();

                datosServicio.put("ubicacionOrigen",ubicacionOrgen);

                // Destination coordinates are sent only for a closed service with a real address,
                // and in that case ubiDestino must be non-null.
                if(currentServ.abierto==false) {
                    if(currentServ.direccionDestino.equals("Sin definir")==false) {
                        ubicacionDestino.put("lat", currentServ.ubiDestino.latitud);
                        ubicacionDestino.put("lon", currentServ.ubiDestino.longitud);
                        datosServicio.put("ubicacionDestino", ubicacionDestino);
                    }
                }

                datosServicio.put("ruta",currentServ.getRutaCompleta());
                datosServicio.put("tipoVehiculo",currentServ.getTipoVehiculo());

                Map<String, Object> pasajeros= new HashMap<String,Object>();
                // As in saveCurrentService, the requester is listed as empresarial so that the
                // pasajeros/<uid> queries in this class pick the order up.
                pasajeros.put(modelo.uid,"empresarial");

                for(Pasajero p:modelo.currentService.pasajerosEmp) {
                    pasajeros.put(p.uid,"empresarial");
                }

                for(Pasajero p:modelo.currentService.pasajerosPart)
                    pasajeros.put(p.uid,"particular");

                datosServicio.put("pasajeros",pasajeros);

                // Cost centre names keyed by passenger uid. A passenger whose centroCostos id is
                // not found in the company is left out of the map.
                Map<String, Object> centroCostos= new HashMap<String,Object>();

                if(modelo.empresa.getCentroCostosById(modelo.pasajero.centroCostos)!=null)
                    centroCostos.put(modelo.uid,modelo.empresa.getCentroCostosById(modelo.pasajero.centroCostos).nombre);

                for(Pasajero p:modelo.currentService.pasajerosEmp) {
                    if(modelo.empresa.getCentroCostosById(p.centroCostos)!=null)
                        centroCostos.put(p.uid,modelo.empresa.getCentroCostosById(p.centroCostos).nombre);
                }

                datosServicio.put("centroCostos",centroCostos);

                if(servicioInmediato)
                    datosServicio.put("servicioInmediato",true);
                else    datosServicio.put("servicioInmediato",false);

                // Fare fields are written only when the taximeter parameter is on; otherwise the
                // order has no costoServicio or recargosAplicados.
                if(modelo.params.aplicarTaximetro) {
                    datosServicio.put("costoServicio", currentServ.costoServicio);
                    datosServicio.put("recargosAplicados", currentServ.recargosAplicados);
                }
                // setValue replaces the whole node. The key was freshly generated, so no existing
                // order is overwritten.
                finalRef.setValue(datosServicio, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(@Nullable DatabaseError error, @NonNull DatabaseReference ref) {
                        if(error==null)
                            listener.creada(idServicice);
                        else
                            listener.fallo();

                    }
                });

            }
        });
    }

    private interface OnReservaNumeroOrden{
        public void reservaExistosa(int numOrden);
    }

    /**
     * Atomically increments clientes/<empresa id>/consecutivoOrden and hands the committed value
     * to the listener. For example, a stored 41 becomes 42 and reservaExistosa gets 42. The
     * handler may run several times when other clients write at the same moment, so it only
     * computes from the value it is given. A failed transaction reaches no callback.
     */
    public static void reservarNumeroOrden(final OnReservaNumeroOrden listener){
        final Modelo modelo=Modelo.getInstance();

        FirebaseDatabase database = FirebaseDatabase.getInstance();

        DatabaseReference consecutivoRef=database.getReference("clientes/"+modelo.empresa.id+"/"+"consecutivoOrden");

        consecutivoRef.runTransaction(new Transaction.Handler() {

            @Override
            public Transaction.Result doTransaction(MutableData datos) {

                Object v=datos.getValue();

                // An empty value counts as 0, so a company with no counter yet gets number 1. On a
                // first local run where the cache has no value yet, the server reruns the handler
                // with its real value.
                if(v==null)
                    v=0;

                // Integer.valueOf on the string form accepts the Long the database returns; a
                // value that is not a whole number would throw.
                int consecutivo=Integer.valueOf(v.toString());

                consecutivo=consecutivo+1;

                datos.setValue(consecutivo);

                return Transaction.success(datos);
            }

            @Override
            public void onComplete(DatabaseError error, boolean committed, DataSnapshot datos) {
                if(committed) {
                    // The committed snapshot holds the value this client wrote, so two clients
                    // racing each get a different number.
                    int numOrden= Integer.valueOf(datos.getValue().toString());
                    listener.reservaExistosa(numOrden);
                }
            }
        });
    }

    public interface OnNuevaPosListener{
        void nuevaPos(LatLng pos);
    }

    /**
     * Subscribes continuously to ubicacionOrdenes/<id>/ubicacionConductor and reports each usable
     * position. No callback results from a missing node, from a coordinate not stored as a Double
     * (such as a whole number, which the database returns as a Long), or from a latitude of
     * exactly 0. The reference and listener are stored in modelo, overwriting the fields' previous
     * values.
     */
    public static void escucharPosConductor(final Servicio servicio,final OnNuevaPosListener listener){
        final Modelo modelo=Modelo.getInstance();
        FirebaseDatabase db = FirebaseDatabase.getInstance();

        final DatabaseReference ref=db.getReference("ubicacionOrdenes/"+servicio.id+"/"+"ubicacionConductor");
        final ValueEventListener vel=new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if(snapshot.getValue()==null)
                    return;

                Double lat=0d,lon=0d;

                try {
                    lat = (Double) snapshot.child("lat").getValue();
                    lon = (Double) snapshot.child("lon").getValue();

                }
                catch(Exception ex){
                    return;
                }

                // A latitude of exactly 0 is treated as a position not yet set.
                if(lat==0)
                    return;

                LatLng pos=new LatLng(lat,lon);
                listener.nuevaPos(pos);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        };
        ref.addValueEventListener(vel);
        modelo.refUbicacionCondutor=ref;
        modelo.listenerUbicacionCondutor=vel;

    }

    /**
     * Atomically sets estado to CanceladoPorUsuario, but only from PreAsignado or NoAsignado; any
     * other state aborts, and the listener receives the state found. A null service returns
     * without any callback.
     */
    public static void trySetEstadoCanceladoPorUsuario(final Servicio servicio, final OnCambiarEstado listener){
        if(servicio==null)
            return;

        Modelo modelo=Modelo.getInstance();

        FirebaseDatabase database = FirebaseDatabase.getInstance();

        DatabaseReference ref=database.getReference("ordenes/pendientes/"+servicio.id+"/estado");

        ref.runTransaction(new Transaction.Handler() {

            @Override
            public Transaction.Result doTransaction(MutableData datos) {

                Object v=datos.getValue();

                // A null value commits unchanged. When the local cache is empty on the first run,
                // the server reruns the handler with its real value, so only a truly missing
                // estado ends here.
                if(v==null)
                    return Transaction.success(datos);

                String estado=v.toString();

                if(estado.equals("PreAsignado")==false && estado.equals("NoAsignado")==false)
                    return Transaction.abort();
                else
                    datos.setValue("CanceladoPorUsuario");

                return Transaction.success(datos);
            }

            @Override
            public void onComplete(DatabaseError error, boolean committed, DataSnapshot datos) {
                if(committed) {
                    Log.i("Permiss","termio trySetEstadoCanceladoPorUsuario");
                    listener.cambioExistoso();
                }
                else{
                    // On abort, datos holds the current state. If datos or its value is missing,
                    // the exception is swallowed and neither callback is called.
                    try {
                        String estado = datos.getValue().toString();
                        listener.cambioFallido(estado);
                    }
                    catch(Exception ex){

                    }
                }
            }
        });

    }


    /**
     * Same rule as trySetEstadoCanceladoPorUsuario, but writes NoAtendido, which
     * getOrdenesPasajero answers by moving the order to historial.
     */
    public static void trySetEstadoNoAtendido(final Servicio servicio, final OnCambiarEstado listener){
        if(servicio==null)
            return;

        Modelo modelo=Modelo.getInstance();

        FirebaseDatabase database = FirebaseDatabase.getInstance();

        DatabaseReference ref=database.getReference("ordenes/pendientes/"+servicio.id+"/estado");

        ref.runTransaction(new Transaction.Handler() {

            @Override
            public Transaction.Result doTransaction(MutableData datos) {

                Object v=datos.getValue();

                if(v==null)
                    return Transaction.success(datos);

                String estado=v.toString();

                if(estado.equals("PreAsignado")==false && estado.equals("NoAsignado")==false)
                    return Transaction.abort();
                else
                    datos.setValue("NoAtendido");

                return Transaction.success(datos);
            }

            @Override
            public void onComplete(DatabaseError error, boolean committed, DataSnapshot datos) {
                if(committed) {
                    listener.cambioExistoso();
                }
                else{
                    try {
                        String estado = datos.getValue().toString();
                        listener.cambioFallido(estado);
                    }
                    catch(Exception ex){

                    }
                }
            }
        });

    }


    /**
     * Writes servicio.estado unconditionally, with no check of the current state, unlike the
     * transactional setters above.
     */
    public static void setEstado(Servicio servicio){
        Modelo modelo=Modelo.getInstance();

        FirebaseDatabase database = FirebaseDatabase.getInstance();

        DatabaseReference ref=database.getReference("ordenes/pendientes/"+servicio.id+"/estado");

        ref.setValue(servicio.estado);

    }

    /**
     * Returns a new push key under ordenes/pendientes. push only generates the key locally;
     * nothing is written.
     */
    public static String getLlave(){
        FirebaseDatabase db = FirebaseDatabase.getInstance();
        String idServicice=db.getReference("ordenes/pendientes").push().getKey();
        return idServicice;
    }

    public interface OnCambiarEstado{
        void cambioExistoso();
        void cambioFallido(String estado);
    }

    public interface OnCambioMiEspera{
        /**
         * Se ejecuta cuando otro pasajero de la misma empresa modifica un servicio.
         * También se ejecutan cuando yo modifico un servicio de los que estoy esperando.
         */
        void modificada(Servicio servicio, boolean seAgrego);

        /**
         * Se ejecuta cuando otro pasajero de la misma empresa agrega un servicio.
         * También se ejecutan cuando yo agrego un servicio de los que estoy esperando.
         */
        void nuevo(Servicio servicio, boolean seAgrego);

        /**
         * El servicio ya no existe en las ordenes pendientes: fue finalizado, borrado o cancelado.
         */
        void eliminadoOFinalizadoOBorrado();
    }

    /**
     * Reads the order once and reports only when it no longer exists. When it exists, nothing is
     * called, and no listener stays attached afterwards.
     */
    public static void escuharElServicio(String idServicio,  CmdOrden.OnCambioMiEspera listener){
        Modelo modelo = Modelo.getInstance();

        FirebaseDatabase database = FirebaseDatabase.getInstance();

        final DatabaseReference ref = database.getReference("ordenes/pendientes/" + idServicio);
        Log.i("KKK","Escuchar el servicio: "+idServicio);

        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if(snapshot.exists()==false)
                    listener.eliminadoOFinalizadoOBorrado();

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

    }

    /**
     * Live listener over the same query as getOrdenesPasajero, but without the NoAtendido
     * filtering: every add and change goes into Modelo and reaches the listener with the full
     * Servicio. Moves are ignored and cancellation is silent. It is registered in
     * modelo.hijosListener like the other live query.
     */
    public static void escucharMisServicios(final CmdOrden.OnCambioMiEspera listener){
        final Modelo modelo=Modelo.getInstance();

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference mDatabase=database.getReference("ordenes/pendientes/");

        Query query=mDatabase.orderByChild("pasajeros/"+modelo.uid).equalTo("empresarial");

        ChildEventListener cel=new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
                Servicio nuevaOrden=CmdOrden.leerOrden(snapshot);
                boolean seAgrego=modelo.addServicio(nuevaOrden);
                listener.nuevo(nuevaOrden,seAgrego);
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
                Servicio nuevaOrden=CmdOrden.leerOrden(snapshot);
                boolean seAgrego=modelo.addServicio(nuevaOrden);
                listener.modificada(nuevaOrden,seAgrego);
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot snapshot) {
                Servicio nuevaOrden=CmdOrden.leerOrden(snapshot);
                // The removed order is found in Modelo by the id from its last snapshot before it
                // is taken out of modelo.servicios.
                modelo.servicios.remove(modelo.getOrdenById(nuevaOrden.id));
                listener.eliminadoOFinalizadoOBorrado();


            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        };

        query.addChildEventListener(cel);
        modelo.hijosListener.put(query,cel);
    }


}
