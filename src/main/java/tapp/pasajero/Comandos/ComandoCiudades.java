/*
 * Loads the city and vehicle-type lists from the Realtime Database into the shared Modelo with
 * one-time reads, then tells the listener given to the constructor which list is ready. Each
 * method clears its list first, so callers should read modelo.ciudades or modelo.listavehiculos
 * only after the matching callback.
 */
package tapp.pasajero.Comandos;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import tapp.pasajero.Clases.Ciudad;
import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Clases.Vehiculos;

public class ComandoCiudades {


    Modelo modelo = Modelo.getInstance();
    FirebaseDatabase database = FirebaseDatabase.getInstance();
    private FirebaseAuth mAuth = FirebaseAuth.getInstance();

    private OnCiudadesChangeListener mListener;

    public ComandoCiudades(OnCiudadesChangeListener listener){
        mListener = listener;
    }

    public interface OnCiudadesChangeListener {
        void cargoCiudades();
        void cargoVehiculos();
    }

    private static OnCiudadesChangeListener sDummyCallbacks = new OnCiudadesChangeListener() {
        @Override
        public void cargoCiudades() {}
        @Override
        public void cargoVehiculos() {}
    };


    /**
     * Each department child must have a departamento value, and city names are the keys under its
     * ciudades node. Each load replaces modelo.ciudades.
     */
    public void getCiudades() {

        // Reads listados/colombia once; later database changes are not picked up until getCiudades
        // runs again.
        DatabaseReference referencia = database.getReference("listados/colombia/");


        referencia.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Clearing happens inside the callback, so the old list stays visible until new
                // data arrives.
                modelo.ciudades.clear();
                for (DataSnapshot dpt : dataSnapshot.getChildren()) {

                    // Every city under one department gets that department's departamento value,
                    // not the department node's key. For example, two city keys under one
                    // department give two Ciudad entries sharing that value.
                    String idDpt = dpt.child("departamento").getValue().toString();
                    for (DataSnapshot city : dpt.child("ciudades").getChildren()){
                        Ciudad ciudad = new Ciudad();
                        ciudad.nombre = city.getKey();
                        ciudad.departamento = idDpt;
                        modelo.ciudades.add(ciudad);
                    }
                }

                // Runs once after every department has been read, not once per city.
                mListener.cargoCiudades();
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }



    /**
     * Each child of tiposVehiculo maps a key, stored as idNombre, to a display name. Each load
     * replaces modelo.listavehiculos.
     */
    public void getVehiculos() {

        DatabaseReference referencia = database.getReference("listados/tiposVehiculo/");

        referencia.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // As with cities, the old list stays until this callback runs.
                modelo.listavehiculos.clear();

                for (DataSnapshot vehid : dataSnapshot.getChildren()) {

                    Vehiculos veh = new Vehiculos();
                    veh.setIdNombre( vehid.getKey());
                    // Each value is turned into text with toString, so every child needs a value.
                    veh.setNombre(vehid.getValue().toString());
                    modelo.listavehiculos.add(veh);
                }

                // Called once, after all types have been added.
                mListener.cargoVehiculos();
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }


}
