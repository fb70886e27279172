/*
 * Loads configuration from the Realtime Database into the shared Modelo and reports back through
 * small callback interfaces. getConductor and getSytem read once, while getParams keeps two
 * listeners attached so later changes under params and listados/opcionesGenerales keep updating
 * modelo.params. getSytem compares the installed build code, read through tomarDatosSistema, with
 * the build published under system and picks one of three update outcomes. All methods are static
 * and share state only through Modelo.
 */
package tapp.pasajero.Comandos;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import tapp.pasajero.Clases.Conductor;
import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Clases.Params;
import tapp.pasajero.Clases.Taximetro;
import tapp.pasajero.sistema.Sistema;

public class CmdParams {



    public interface OnCargoConductor {
        void cargoConductor(Conductor con);
    }
    public interface OnCargoParams {
        void cargoNormal();
    }


    /**
     * Exactly one of these is called per getSytem read, depending on the build comparison and the
     * mandatory flag.
     */
    public interface OnSystemListener {
        void debeActualizar();
        void puedeActualizar();
        void estaActualizado();

    }


    /**
     * Reads the driver node once and hands the parsed Conductor to the listener; a cancelled read
     * calls nothing.
     */
    public static void getConductor(final String idConductor, final OnCargoConductor listener) {


        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference myRef = database.getReference("empresa/conductores/"+idConductor);

        myRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                Conductor con = leerConductor(dataSnapshot);
                listener.cargoConductor(con);
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });




    }
    // Leer conductor

    public static Conductor leerConductor(DataSnapshot con){
        // All five children must be present, since each value is converted with toString; the
        // token comes from the tokenDevice child.
        Conductor conductor = new Conductor();
        conductor.nombre = con.child("nombre").getValue().toString();
        conductor.apellido = con.child("apellido").getValue().toString();
        conductor.celular = con.child("celular").getValue().toString();
        conductor.correo = con.child("correo").getValue().toString();
        conductor.token = con.child("tokenDevice").getValue().toString();

        return conductor;
    }

    /**
     * Attaches two persistent listeners, and nothing here removes them. Only the options listener
     * calls cargoNormal, once per options snapshot, so the callback can run several times, and
     * nothing here waits for the params node before calling it.
     */
    public static void getParams(final OnCargoParams listener) {
        final Modelo modelo = Modelo.getInstance();

        final FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference referencia = database.getReference("params");
        // Copies the params node into modelo.params on each change; this listener never calls the
        // callback.
        referencia.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Only the params node's own values are copied, so the flags, taximeter data and
                // cancellation limits the options listener set on modelo.params stay.
                Params leidos = dataSnapshot.getValue(Params.class);
                modelo.params.precioKilometro = leidos.precioKilometro;
                modelo.params.tiempoRespuestaMinutos = leidos.tiempoRespuestaMinutos;
                modelo.params.horasRespuestaGenerico = leidos.horasRespuestaGenerico;
                modelo.params.terminos = leidos.terminos;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });


        DatabaseReference referenciaOps = database.getReference("listados/opcionesGenerales/");
        // Options live under listados/opcionesGenerales and are applied key by key rather than
        // mapped as one object.
        referenciaOps.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Each option is written only when its key exists, so a key removed from the
                // database keeps whatever value modelo.params already held. Boolean keys are cast
                // directly and must hold true or false.
                if(dataSnapshot.hasChild("destinoOpcional")){
                    modelo.params.esDestinoOpcional = (Boolean) dataSnapshot.child("destinoOpcional").getValue();
                }
                if(dataSnapshot.hasChild("serviciosProgramados")){
                    modelo.params.mostrarServiciosProgramados = (Boolean) dataSnapshot.child("serviciosProgramados").getValue();
                }
                if(dataSnapshot.hasChild("observaciones")){
                    modelo.params.hasObservaciones = (Boolean) dataSnapshot.child("observaciones").getValue();
                }
                if(dataSnapshot.hasChild("paradasServicio")){
                    modelo.params.hasParadasServicio = (Boolean) dataSnapshot.child("paradasServicio").getValue();
                }
                if(dataSnapshot.hasChild("pasajeros")){
                    modelo.params.hasPasajerosAdicionales = (Boolean) dataSnapshot.child("pasajeros").getValue();
                }
                if(dataSnapshot.hasChild("registroInmediato")){
                    modelo.params.hasRegistroInmediato = (Boolean) dataSnapshot.child("registroInmediato").getValue();
                }
                if(dataSnapshot.hasChild("servicioAbierto")){
                    modelo.params.hasServiciosAbiertos = (Boolean) dataSnapshot.child("servicioAbierto").getValue();
                }
                if(dataSnapshot.hasChild("subastas")){
                    modelo.params.hasSubastas = (Boolean) dataSnapshot.child("subastas").getValue();
                }
                if(dataSnapshot.hasChild("tiposVehiculo")){
                    modelo.params.hasTiposVehiculos = (Boolean) dataSnapshot.child("tiposVehiculo").getValue();
                }
                // tipoRegistro is stored as text through toString, so a number or boolean there
                // becomes its string form.
                if(dataSnapshot.hasChild("tipoRegistro")){
                    modelo.params.tipoRegistro = dataSnapshot.child("tipoRegistro").getValue().toString();
                }
                if(dataSnapshot.hasChild("tarifaEstimada")){
                    modelo.params.mostrarTarifaEstimada = (Boolean) dataSnapshot.child("tarifaEstimada").getValue();
                }

                //Leer Taximetro
                if(dataSnapshot.hasChild("aplicarTaximetro")){
                    // The datosTaximetro table is read only alongside aplicarTaximetro; if that
                    // child is missing, getValue returns null and taximetro becomes null.
                    modelo.params.aplicarTaximetro = (Boolean) dataSnapshot.child("aplicarTaximetro").getValue();
                    modelo.params.taximetro = dataSnapshot.child("datosTaximetro").getValue(Taximetro.class);
                    Log.i("Test:","Test");
                }

                //Leer tablas de Taximetro
                if(dataSnapshot.hasChild("tablaTaximetro")) {

                    // Each table's database key is copied into id, because the key is not part of
                    // the child's value that getValue maps.
                    for (DataSnapshot fb : dataSnapshot.child("tablaTaximetro").getChildren()) {
                        Taximetro tax = fb.getValue(Taximetro.class);
                        tax.id = fb.getKey();
                        modelo.params.adicionarTablaTax(tax);
                    }

                }

                if(dataSnapshot.hasChild("aplicarSancionAPasajero")){
                    modelo.params.aplicarSancionAPasajero = (Boolean) dataSnapshot.child("aplicarSancionAPasajero").getValue();
                }
                // The cancellation limits accept a number or its text form, as the value passes
                // through toString and Integer.valueOf. For example, a stored 3 or "3" both give
                // 3, but a value that is not a whole number fails to parse.
                if(dataSnapshot.hasChild("parametroCancelacionCantidadMaximaParaCancelarEnBusqueda")){
                    modelo.params.parametroCancelacionCantidadMaximaParaCancelarEnBusqueda = Integer.valueOf(dataSnapshot.child("parametroCancelacionCantidadMaximaParaCancelarEnBusqueda").getValue().toString());
                }
                if(dataSnapshot.hasChild("parametroCancelacionCantidadMaximaParaCancelarEnServicioAsignado")){
                    modelo.params.parametroCancelacionCantidadMaximaParaCancelarEnServicioAsignado = Integer.valueOf(dataSnapshot.child("parametroCancelacionCantidadMaximaParaCancelarEnServicioAsignado").getValue().toString());
                }
                if(dataSnapshot.hasChild("parametroCancelacionCantidadMinimaParaCancelarEnBusqueda")){
                    modelo.params.parametroCancelacionCantidadMinimaParaCancelarEnBusqueda = Integer.valueOf(dataSnapshot.child("parametroCancelacionCantidadMinimaParaCancelarEnBusqueda").getValue().toString());
                }
                if(dataSnapshot.hasChild("parametroCancelacionCantidadMinimaParaCancelarEnServicioAsignado")){
                    modelo.params.parametroCancelacionCantidadMinimaParaCancelarEnServicioAsignado = Integer.valueOf(dataSnapshot.child("parametroCancelacionCantidadMinimaParaCancelarEnServicioAsignado").getValue().toString());
                }
                if(dataSnapshot.hasChild("parametroCancelacionMinutosSancionPorCancelarEnBusqueda")){
                    modelo.params.parametroCancelacionMinutosSancionPorCancelarEnBusqueda = Integer.valueOf(dataSnapshot.child("parametroCancelacionMinutosSancionPorCancelarEnBusqueda").getValue().toString());
                }
                if(dataSnapshot.hasChild("parametroCancelacionMinutosSancionPorCancelarEnServicioAsignado")){
                    modelo.params.parametroCancelacionMinutosSancionPorCancelarEnServicioAsignado = Integer.valueOf(dataSnapshot.child("parametroCancelacionMinutosSancionPorCancelarEnServicioAsignado").getValue().toString());
                }

                // Called after every options snapshot, including the first one delivered on
                // attach.
                listener.cargoNormal();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    /**
     * Reads the system node once; androideBuild, androideLink, androideUpdateMandatorio and
     * androideVersion must all be present.
     */
    public static void getSytem(final Activity act, final OnSystemListener listener ) {

        final Modelo modelo = Modelo.getInstance();

        final FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference referencia = database.getReference("system/");


        referencia.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Long aBuild = (Long) dataSnapshot.child("androideBuild").getValue();
                modelo.sistema.setBuild(aBuild.intValue());
                String aLink =  dataSnapshot.child("androideLink").getValue().toString();
                modelo.sistema.setLink(aLink);
                boolean upMandatorio =  (boolean) dataSnapshot.child("androideUpdateMandatorio").getValue();
                modelo.sistema.setUpdateMandatorio( upMandatorio);
                // androideVersion is read as a Long, so the stored version must be a whole number
                // before it becomes a double.
                Long aVersion = (Long) dataSnapshot.child("androideVersion").getValue();
                modelo.sistema.setVersion(aVersion.doubleValue());

                // For example, installed build 12 against published build 14 calls
                // puedeActualizar, or debeActualizar if the update is mandatory; an installed
                // build of 14 or higher calls estaActualizado.
                if( tomarDatosSistema(act).getBuild()< modelo.sistema.getBuild()){
                    if (modelo.sistema.getUpdateMandatorio()){
                        listener.debeActualizar();
                    }
                    else{
                        listener.puedeActualizar();
                    }
                }else{
                    listener.estaActualizado();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    ///////////////Params del sistema //////////////
    public static Sistema tomarDatosSistema(Activity act){

        // Builds a new Sistema holding only the installed versionCode. If the package lookup
        // throws, build 1 and version 1.0 are used, so any published build above 1 then counts as
        // newer.
        Sistema sistema = new Sistema();
        try {
            sistema.setBuild(act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionCode);
        } catch (Exception e) {
            sistema.setBuild(1);
            sistema.setVersion(1.0);
        }
        return sistema;
    }


}
