/*
 * Loads company ("clientes") records from Firebase Realtime Database into the shared Modelo
 * singleton. listadoClienteEmpresa fills modelo.clientesEmpresases with approved clients and
 * writes default prices to any client that has no precioKm. getEmpresa and getEmpresaGeneral each
 * read one client node into an Empresa, covering its fields, user ids, vehicle types, cost centres
 * and prices. They store it in modelo.empresa and then call OnEmpresaListener. The Pasajero
 * objects for each user are fetched by separate asynchronous calls, so they may arrive after the
 * listener has run.
 */
package tapp.pasajero.Comandos;

import android.support.annotation.NonNull;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

import tapp.pasajero.Clases.CentroCostos;
import tapp.pasajero.Clases.Empresa;
import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Clases.Pasajero;
import tapp.pasajero.Clases.Vehiculos;

public class CmdEmpresa {


    /**
     * Called once modelo.empresa holds the requested company, either freshly loaded or already
     * cached.
     */
    public interface OnEmpresaListener {
        public void cargoEmpresa();
    }

    /**
     * Reads every client whose estado equals "aprobado" once. Each listed text field is required:
     * a missing child makes getValue() null and toString throws inside the callback, which stops
     * the loop partway through.
     */
    public static void listadoClienteEmpresa(){

        final Modelo modelo = Modelo.getInstance();
        FirebaseDatabase db = FirebaseDatabase.getInstance();
        DatabaseReference reference = db.getReference("clientes/");
        Query query = reference.orderByChild("estado").equalTo("aprobado");
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()){
                    // The list is cleared only when the query finds something, so an empty result
                    // or a failed read leaves the earlier entries in place.
                    modelo.clientesEmpresases.clear();
                    for (DataSnapshot sn : dataSnapshot.getChildren()){
                        Empresa empresa = new Empresa();
                        empresa.setId(sn.getKey());
                        // Every listed company is marked active because the query already limited
                        // the results to approved clients.
                        empresa.setActivo(true);
                        empresa.setCelular(sn.child("celular").getValue().toString());
                        empresa.setConsecutivoOrden(sn.child("consecutivoOrden").getValue().toString());
                        empresa.setCorreo(sn.child("correo").getValue().toString());
                        empresa.setDireccion(sn.child("direccion").getValue().toString());
                        empresa.setInicialesConsecutivo(sn.child("inicialesConsecutivo").getValue().toString());
                        empresa.setNit(sn.child("nit").getValue().toString());
                        empresa.setNombreContacto(sn.child("nombreContacto").getValue().toString());
                        empresa.setRazonSocial(sn.child("razonSocial").getValue().toString());
                        empresa.tipoPersona = sn.child("tipoPersona").getValue().toString();
                        // Only precioKm is checked, but the defaults also overwrite precioHora and
                        // tarifaMinima for that client. The Empresa built here gets no price
                        // fields in either case.
                        if(!sn.hasChild("precioKm"))
                            updateValoresPreciosPordefecto(sn.getKey());
                        modelo.clientesEmpresases.add(empresa);

                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * updateChildren merges the three defaults without touching other children of the client.
     * All three are written as numbers, the form getEmpresa reads.
     */
    public static void updateValoresPreciosPordefecto(String idCliente){

        FirebaseDatabase db = FirebaseDatabase.getInstance();
        DatabaseReference reference = db.getReference("clientes/"+idCliente);

        Map<String, Object> update = new HashMap<>();
        // In getEmpresa, these defaults produce precioHora 3000, precioKm 800 and tarifaMinima
        // 6000.
        update.put("precioHora", 3000);
        update.put("precioKm", 800);
        update.put("tarifaMinima", 6000);

        reference.updateChildren(update);
    }

    /**
     * Returns at once if modelo.empresa already holds the passenger's company; otherwise loads
     * clientes/<idEmpresa>, and nothing here refreshes that cache. modelo.pasajero must be
     * non-null even on the cached path, because the reference is built before the check.
     */
    public static void getEmpresa(OnEmpresaListener listener){

        Modelo modelo = Modelo.getInstance();
        FirebaseDatabase db = FirebaseDatabase.getInstance();
        DatabaseReference reference = db.getReference("clientes/" + modelo.pasajero.idEmpresa);

        // The cache check compares company ids, so a cached company whose id is null would throw
        // here. The cache is reused only while the passenger's idEmpresa stays the same.
        if (modelo.empresa != null && modelo.empresa.id.equals(modelo.pasajero.idEmpresa)){
            listener.cargoEmpresa();
        }else {
            reference.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                    Empresa empresa = new Empresa();
                    empresa.setId(dataSnapshot.getKey());
                    empresa.setActivo(true);
                    // Unlike listadoClienteEmpresa, celular and consecutivoOrden are not read
                    // here. The remaining text fields are required, and a missing one throws
                    // before modelo.empresa is set, so the listener is never called.
                    empresa.setCorreo(dataSnapshot.child("correo").getValue().toString());
                    empresa.setDireccion(dataSnapshot.child("direccion").getValue().toString());
                    empresa.setInicialesConsecutivo(dataSnapshot.child("inicialesConsecutivo").getValue().toString());
                    empresa.setNit(dataSnapshot.child("nit").getValue().toString());
                    empresa.setNombreContacto(dataSnapshot.child("nombreContacto").getValue().toString());
                    empresa.setRazonSocial(dataSnapshot.child("razonSocial").getValue().toString());
                    empresa.tipoPersona = dataSnapshot.child("tipoPersona").getValue().toString();
                    // Optional fields keep the Empresa defaults when they are absent. Firebase
                    // returns whole numbers as Long, which is why they are cast to Long and
                    // narrowed with intValue.
                    if (dataSnapshot.child("exclusivoMujer").exists())
                        empresa.exclusivoMujer = (boolean) dataSnapshot.child("exclusivoMujer").getValue();
                    if (dataSnapshot.child("horasRespuesta").exists())
                        empresa.horasRespuesta = ((Long) dataSnapshot.child("horasRespuesta").getValue()).intValue();
                    if (dataSnapshot.child("permitirAutoregistro").exists())
                        empresa.permitirAutoRegistro = (boolean) dataSnapshot.child("permitirAutoregistro").getValue();
                    if (dataSnapshot.child("tiempoParaCancelar").exists())
                        empresa.tiempoParaCancelar = ((Long) dataSnapshot.child("tiempoParaCancelar").getValue()).intValue();

                    if (dataSnapshot.hasChild("usuarios")) {

                        // Prepara informacion de los usuarios
                        DataSnapshot nombresEmpresariales = dataSnapshot.child("usuarios");

                        // Each user id is added at once, but each Pasajero is added later in its
                        // own callback. empresariales can therefore still be empty or partial when
                        // cargoEmpresa runs, and its order follows the order in which the
                        // callbacks arrive.
                        for (DataSnapshot nombresEmpresarial : nombresEmpresariales.getChildren()) {

                            empresa.empresarialesIds.add(nombresEmpresarial.getKey());
                            ComandoPasajero.getPasajero(nombresEmpresarial.getKey(), new ComandoPasajero.OnPasajeroChangeListener() {
                                @Override
                                public void cargoPasajero(Pasajero pasajero) {
                                    Log.i("EMPRESAK", pasajero.nombre);
                                    empresa.empresariales.add(pasajero);
                                }
                            });

                        }

                    }


                    if (dataSnapshot.child("tipoVehiculo").exists()){

                        DataSnapshot dataVehiculo = dataSnapshot.child("tipoVehiculo");
                        // Each vehicle type is inserted at index 0, so the list ends up in reverse
                        // key order. For example, keys a, b, c become c, b, a.
                        empresa.tiposVehiculo.clear();
                        for (DataSnapshot snpshot : dataVehiculo.getChildren()){
                            Vehiculos vehiculos = new Vehiculos();
                            vehiculos.setIdNombre(snpshot.getKey());
                            empresa.tiposVehiculo.add(0, vehiculos);

                        }

                    }

                    if (dataSnapshot.hasChild("centroCostos")) {

                        DataSnapshot centros = dataSnapshot.child("centroCostos");
                        for (DataSnapshot centro : centros.getChildren()) {

                            CentroCostos costos = new CentroCostos();
                            costos.id = centro.getKey();
                            // Every cost centre must have a nombre, or the toString call throws.
                            costos.nombre = centro.child("nombre").getValue().toString();
                            empresa.centrosCostos.add(costos);

                        }

                    }


                    // Prices must be stored as whole numbers, because a Double would fail the Long
                    // cast. updateValoresPreciosPordefecto writes integers, so its defaults read
                    // back correctly.
                    if(dataSnapshot.hasChild("precioHora"))
                        empresa.precioHora = ((Long)dataSnapshot.child("precioHora").getValue()).intValue();

                    if(dataSnapshot.hasChild("precioKm"))
                        empresa.precioKm = ((Long)dataSnapshot.child("precioKm").getValue()).intValue();

                    if(dataSnapshot.hasChild("tarifaMinima"))
                        empresa.tarifaMinima = ((Long)dataSnapshot.child("tarifaMinima").getValue()).intValue();

                    // The cache is set before the listener runs, so the listener can read
                    // modelo.empresa directly.
                    modelo.empresa = empresa;
                    listener.cargoEmpresa();

                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    // A failed read is only logged. modelo.empresa keeps its previous value and
                    // the listener is never called.
                    Log.i("SPLASHINTEGRA", "SE CANCELO?");
                }
            });
        }

    }

    /**
     * Always reads clientes/general with no cache check, then parses it exactly as getEmpresa
     * does. Any change to the parsing has to be made in both places.
     */
    public static void getEmpresaGeneral(OnEmpresaListener listener){

        Modelo modelo = Modelo.getInstance();
        FirebaseDatabase db = FirebaseDatabase.getInstance();
        DatabaseReference reference = db.getReference("clientes/general");

        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                Empresa empresa = new Empresa();
                empresa.setId(dataSnapshot.getKey());
                empresa.setActivo(true);
                empresa.setCorreo(dataSnapshot.child("correo").getValue().toString());
                empresa.setDireccion(dataSnapshot.child("direccion").getValue().toString());
                empresa.setInicialesConsecutivo(dataSnapshot.child("inicialesConsecutivo").getValue().toString());
                empresa.setNit(dataSnapshot.child("nit").getValue().toString());
                empresa.setNombreContacto(dataSnapshot.child("nombreContacto").getValue().toString());
                empresa.setRazonSocial(dataSnapshot.child("razonSocial").getValue().toString());
                empresa.tipoPersona = dataSnapshot.child("tipoPersona").getValue().toString();
                if (dataSnapshot.child("exclusivoMujer").exists())
                    empresa.exclusivoMujer = (boolean) dataSnapshot.child("exclusivoMujer").getValue();
                if (dataSnapshot.child("horasRespuesta").exists())
                    empresa.horasRespuesta = ((Long) dataSnapshot.child("horasRespuesta").getValue()).intValue();
                if (dataSnapshot.child("permitirAutoregistro").exists())
                    empresa.permitirAutoRegistro = (boolean) dataSnapshot.child("permitirAutoregistro").getValue();
                if (dataSnapshot.child("tiempoParaCancelar").exists())
                    empresa.tiempoParaCancelar = ((Long) dataSnapshot.child("tiempoParaCancelar").getValue()).intValue();

                if (dataSnapshot.hasChild("usuarios")) {

                    // Prepara informacion de los usuarios
                    DataSnapshot nombresEmpresariales = dataSnapshot.child("usuarios");

                    for (DataSnapshot nombresEmpresarial : nombresEmpresariales.getChildren()) {

                        empresa.empresarialesIds.add(nombresEmpresarial.getKey());
                        // As in getEmpresa, these Pasajero objects arrive asynchronously and may
                        // be added after cargoEmpresa has already run.
                        ComandoPasajero.getPasajero(nombresEmpresarial.getKey(), new ComandoPasajero.OnPasajeroChangeListener() {
                            @Override
                            public void cargoPasajero(Pasajero pasajero) {
                                Log.i("EMPRESAK", pasajero.nombre);
                                empresa.empresariales.add(pasajero);
                            }
                        });

                    }

                }


                if (dataSnapshot.child("tipoVehiculo").exists()){

                    DataSnapshot dataVehiculo = dataSnapshot.child("tipoVehiculo");
                    empresa.tiposVehiculo.clear();
                    // Inserting at index 0 reverses the key order here too, so both loaders
                    // produce the same ordering.
                    for (DataSnapshot snpshot : dataVehiculo.getChildren()){
                        Vehiculos vehiculos = new Vehiculos();
                        vehiculos.setIdNombre(snpshot.getKey());
                        empresa.tiposVehiculo.add(0, vehiculos);

                    }

                }

                if (dataSnapshot.hasChild("centroCostos")) {

                    DataSnapshot centros = dataSnapshot.child("centroCostos");
                    for (DataSnapshot centro : centros.getChildren()) {

                        CentroCostos costos = new CentroCostos();
                        costos.id = centro.getKey();
                        costos.nombre = centro.child("nombre").getValue().toString();
                        empresa.centrosCostos.add(costos);

                    }

                }


                if(dataSnapshot.hasChild("precioHora"))
                    empresa.precioHora = ((Long)dataSnapshot.child("precioHora").getValue()).intValue();

                if(dataSnapshot.hasChild("precioKm"))
                    empresa.precioKm = ((Long)dataSnapshot.child("precioKm").getValue()).intValue();

                if(dataSnapshot.hasChild("tarifaMinima"))
                    empresa.tarifaMinima = ((Long)dataSnapshot.child("tarifaMinima").getValue()).intValue();

                // This replaces any company getEmpresa cached earlier. Later getEmpresa calls
                // return it to a passenger of "general"; any other passenger's company is loaded.
                modelo.empresa = empresa;
                listener.cargoEmpresa();

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // On failure only a log line is written, and the listener is not called.
                Log.i("SPLASHINTEGRA", "SE CANCELO?");
            }
        });
    }


}
