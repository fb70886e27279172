/*
 * Fills servicio.conductor with a driver record read from the Firebase Realtime Database. It tries
 * the company's own drivers under empresa/conductores first, and the third-party drivers under
 * empresa/conductoresTerceros only when the first node holds no value. Every read is a one-shot
 * single-value listener, so the Servicio changes later on the callback thread, and callers learn
 * of completion only through one of the three nested listener interfaces. getConductorNuevo adds a
 * read of empresa/vehiculos by the driver's plate before reporting an own driver. All paths parse
 * through leerConductor, and a cancelled read calls no listener.
 */
package tapp.pasajero.Comandos;

import android.support.annotation.NonNull;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import tapp.pasajero.Clases.Conductor;
import tapp.pasajero.Clases.Servicio;

public class ComandoConductor {
    private FirebaseAuth mAuth;

    public ComandoConductor(){
        mAuth = FirebaseAuth.getInstance();
    }

    /**
     * Reports cargoNormal for an own driver whose plate has a vehicle record, and cargoTercero for
     * a third-party driver via getConductorTerceroNuevo. Because the work happens in callbacks,
     * servicio.conductor still holds its old value when this method returns.
     */
    public static void getConductorNuevo(final Servicio servicio, final String idConductor, final OnCargoConductor listener){
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference referenceConductor = database.getReference("empresa/conductores/"+idConductor+"/");
        referenceConductor.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // getValue() is null when no node exists for idConductor, and that is the signal
                // to look among third-party drivers instead.
                if(dataSnapshot.getValue()==null){
                    getConductorTerceroNuevo(servicio,idConductor,listener);
                } else {
                    Conductor conductor = leerConductor(dataSnapshot);
                    // The driver is stored before the vehicle check, so servicio.conductor is
                    // filled even when no callback follows.
                    servicio.conductor = conductor;
                    tryGetVehiculoPropio(servicio,conductor,listener);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Only an existing empresa/vehiculos/<placa> node leads to cargoNormal; a missing vehicle
     * record ends the chain with no callback. The plate comes from the optional vehiculo child
     * that leerConductor reads.
     */
    public static void tryGetVehiculoPropio(final Servicio servicio, final Conductor conductor, final OnCargoConductor listener){
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference referenceVehiculo = database.getReference("empresa/vehiculos/"+conductor.placa+"/");
        referenceVehiculo.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if(dataSnapshot.getValue()!=null){
                    if(listener!=null){
                        listener.cargoNormal();
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Third-party branch of getConductorNuevo: no vehicle read is made, and cargoTercero fires
     * once the driver is stored. A missing third-party node ends without a callback, so an id
     * absent from both nodes is never reported.
     */
    public static void getConductorTerceroNuevo(final Servicio servicio,final String idConductor,final OnCargoConductor listener){
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference referenceConductorTercero = database.getReference("empresa/conductoresTerceros/"+idConductor+"/");
        referenceConductorTercero.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if(dataSnapshot.getValue()!=null){
                    Conductor conductor = leerConductor(dataSnapshot);
                    servicio.conductor = conductor;
                    if(listener!=null){
                        listener.cargoTercero();
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Same two-node lookup with no notification at all. Passing null to getConductorTercero is
     * allowed because that method checks its listener before calling it.
     */
    public static void getConductor(final Servicio servicio,final String idConductor){
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference referenceConductor = database.getReference("empresa/conductores/"+idConductor+"/");
        referenceConductor.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if(dataSnapshot.getValue()==null){
                    getConductorTercero(servicio,idConductor,null);
                } else {
                    Conductor conductor = leerConductor(dataSnapshot);
                    servicio.conductor = conductor;
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * listener may be null, and it is told only when a third-party record exists.
     */
    public static void getConductorTercero(final Servicio servicio,final String idConductor,final OnCmdConductorListener listener){
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference referenceConductorTercero = database.getReference("empresa/conductoresTerceros/"+idConductor+"/");
        referenceConductorTercero.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if(dataSnapshot.getValue()!=null){
                    Conductor conductor = leerConductor(dataSnapshot);
                    servicio.conductor = conductor;
                    if(listener!=null){
                        listener.cargoTercero();
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Third-party step of getConductorNew. It reports through cargoConductor, so the caller gets
     * the same callback whichever node held the driver.
     */
    public static void getConductorTerceroNew(final Servicio servicio,final String idConductor,final OnCmdConductorNewListener listener){
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference referenceConductorTercero = database.getReference("empresa/conductoresTerceros/"+idConductor+"/");
        referenceConductorTercero.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if(dataSnapshot.getValue()!=null){
                    Conductor conductor = leerConductor(dataSnapshot);
                    servicio.conductor = conductor;
                    if(listener!=null){
                        listener.cargoConductor();
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Expects nombre, apellido, celular, correo and tokenDevice to be present. A missing child
     * returns a null value, and toString then throws NullPointerException. tokenDevice is stored
     * in conductor.token, and the plate under vehiculo, when present, in conductor.placa.
     */
    public static Conductor leerConductor(DataSnapshot dataSnapshot){
        Conductor conductor = new Conductor();
        conductor.nombre = dataSnapshot.child("nombre").getValue().toString();
        conductor.apellido = dataSnapshot.child("apellido").getValue().toString();
        conductor.celular = dataSnapshot.child("celular").getValue().toString();
        conductor.correo = dataSnapshot.child("correo").getValue().toString();
        conductor.token = dataSnapshot.child("tokenDevice").getValue().toString();
        if(dataSnapshot.hasChild("vehiculo")){
            conductor.placa = dataSnapshot.child("vehiculo").getValue().toString();
        }
        return conductor;
    }

    /**
     * Unlike the third-party step, the own-driver branch calls listener without a null check, so
     * callers must pass a listener.
     */
    public static void getConductorNew(final Servicio servicio,final String idConductor,final OnCmdConductorNewListener listener){
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference referenceConductor = database.getReference("empresa/conductores/"+idConductor+"/");
        referenceConductor.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if(dataSnapshot.getValue()==null){
                    getConductorTerceroNew(servicio,idConductor,listener);
                } else {
                    Conductor conductor = leerConductor(dataSnapshot);
                    servicio.conductor = conductor;
                    listener.cargoConductor();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }


    /**
     * Callbacks for getConductorNuevo: cargoNormal after an own driver's vehicle is found,
     * cargoTercero after a third-party driver is stored. At most one of them fires per lookup.
     */
    public interface OnCargoConductor{
        public void cargoNormal();
        public void cargoTercero();
    }

    /**
     * Used by getConductorTercero, which getConductor calls with a null listener.
     */
    public interface OnCmdConductorListener{
        public void cargoTercero();
    }

    /**
     * Single completion callback shared by getConductorNew and getConductorTerceroNew.
     */
    public interface OnCmdConductorNewListener{
        public void cargoConductor();
    }


}
