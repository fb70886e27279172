/*
 * Keeps a passenger's cancellation record in Firebase Realtime Database under
 * usuarios/<uid>/cancelaciones, with the uid taken from the Modelo singleton at each call, so it
 * must be set first. There are two counters: cancelled searches and cancelled assigned services.
 * Each increment reads its counter once, writes the value plus one and reports the new value, and
 * each reset writes 0. addCancelacionToHistorico adds a history entry and, when a sanction
 * applies, stamps the sanction date for that kind of cancellation. estoySancionado then reads the
 * sanction flags and that date to decide whether the passenger is blocked, clearing expired
 * sanctions as it goes.
 */
package tapp.pasajero.Comandos;

import android.support.annotation.NonNull;

import com.firebase.client.ServerValue;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.sistema.Utility;

/**
 * Only static methods and callback interfaces, with no fields; every database path is rebuilt from
 * Modelo.getInstance().uid on each call.
 */
public class CmdCancel {



    /**
     * Receives the counter value that was just written, so a first cancellation reports 1.
     */
    public interface OnCancel {
        public void cancelo(int cantidad);
    }

    /**
     * The shown code passes tengo true with a Spanish message naming the sanction, or false with
     * an empty message.
     */
    public interface OnSancion {
        public void tengoSancion(boolean tengo, String mensaje);
    }


    /**
     * Reads the counter once and treats a missing node as 0. It writes the count plus one and
     * hands that number to the listener. For example, a stored 2 becomes 3 and cancelo(3) is
     * called. Reading and writing are separate steps, so the result depends on the value seen at
     * read time.
     */
    public static void incremetarBusquedasCanceladas(OnCancel listener) {

        final Modelo modelo = Modelo.getInstance();
        final FirebaseDatabase database = FirebaseDatabase.getInstance();
        final DatabaseReference ref = database.getReference("usuarios/"+modelo.uid+"/cancelaciones/cantidadDeBusquedasCanceladas");
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                int cantidad = 0;
                // The value goes through toString so that a stored Long such as 2 parses as "2"; a
                // non-numeric value would throw NumberFormatException inside the callback.
                if(dataSnapshot.getValue()!=null)
                    cantidad = Integer.valueOf(dataSnapshot.getValue().toString());

                cantidad++;
                ref.setValue(cantidad);

                // Called right after setValue is queued, not after the server confirms the write.
                listener.cancelo(cantidad);
            }

            // If the read fails, nothing is written and the listener is never called.
            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

    }


    /**
     * Writes 0 without reading first. estoySancionado calls this when a maximum search sanction
     * expires.
     */
    public static void resetContadorBusquedasCanceladas() {

        final Modelo modelo = Modelo.getInstance();

        final FirebaseDatabase database = FirebaseDatabase.getInstance();
        final DatabaseReference ref = database.getReference("usuarios/"+modelo.uid+"/cancelaciones/cantidadDeBusquedasCanceladas");

        ref.setValue(0);

    }

    /**
     * Same read, increment and write as incremetarBusquedasCanceladas, but for cancellations made
     * after a driver was assigned. Example: no stored value gives 0, then 1 is written and
     * cancelo(1) is called.
     */
    public static void incremetarServiciosAsignadosCancelados(OnCancel listener) {

        final Modelo modelo = Modelo.getInstance();
        final FirebaseDatabase database = FirebaseDatabase.getInstance();
        final DatabaseReference ref = database.getReference("usuarios/"+modelo.uid+"/cancelaciones/cantidadDeServiciosAsignadosCancelados");
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                int cantidad = 0;
                if(dataSnapshot.getValue()!=null)
                    cantidad = Integer.valueOf(dataSnapshot.getValue().toString());


                cantidad++;
                ref.setValue(cantidad);

                listener.cancelo(cantidad);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

    }


    public static void resetContadorServiciosAsignadosCancelados() {

        final Modelo modelo = Modelo.getInstance();

        final FirebaseDatabase database = FirebaseDatabase.getInstance();
        final DatabaseReference ref = database.getReference("usuarios/"+modelo.uid+"/cancelaciones/cantidadDeServiciosAsignadosCancelados");
        ref.setValue(0);

    }


    /**
     * nombre is a child key directly under cancelaciones. estoySancionado reads the four sancion*
     * keys back with a boolean cast, so those keys must hold booleans.
     */
    public static void setSancion(String nombre, boolean valor) {

        final Modelo modelo = Modelo.getInstance();

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference ref = database.getReference("usuarios/"+modelo.uid+"/cancelaciones/"+nombre);
        ref.setValue(valor);

    }


    /**
     * Always writes one history entry. Only when aplicaSancion is true does it also set the date
     * from which estoySancionado measures both the 24-hour and the minutes-based sanction windows.
     */
    public static void addCancelacionToHistorico(String idServicio, String canceladoEn, boolean aplicaSancion) {

        final Modelo modelo = Modelo.getInstance();

        FirebaseDatabase database = FirebaseDatabase.getInstance();

        // push().getKey() only generates a unique, time-ordered key on the client without writing
        // anything, so the reference it is taken from does not affect where the entry is stored.
        String idHistorial = database.getReference("usuarios/").push().getKey();

        DatabaseReference ref = database.getReference("usuarios/"+modelo.uid+"/cancelaciones/historial/"+idHistorial);


        Map<String, Object> map = new HashMap<>();
        map.put("aplicaSancion", aplicaSancion);
        map.put("canceladoEn", canceladoEn);
        // fechaCancelacion is the device's formatted time, while timestamp asks the server to fill
        // in its own time when the write lands.
        map.put("fechaCancelacion", Utility.getFechaHora());
        map.put("timestamp", ServerValue.TIMESTAMP);
        map.put("idServicio", idServicio);

        ref.setValue(map);

        // Without a sanction, only the history entry is written and no sanction date changes.
        if(!aplicaSancion)
            return;

        // canceladoEn must match one of these two strings exactly. Any other value writes history
        // only, even when aplicaSancion is true.
        if(canceladoEn.equals("BusquedaConductor")) {

            DatabaseReference refCancelarEnBusqueda = database.getReference("usuarios/"+modelo.uid+"/cancelaciones/fechaSancionadoPorCancelarEnBusqueda");
            // This overwrites any earlier date, so a new sanctioned cancellation restarts the
            // window that estoySancionado checks.
            refCancelarEnBusqueda.setValue(Utility.getFechaHora());

        } else if (canceladoEn.equals("ServicioAsignado")) {

            DatabaseReference refCancelarEnServicioAsignado = database.getReference("usuarios/"+modelo.uid+"/cancelaciones/fechaSancionadoPorCancelarEnServicioAsignado");
            refCancelarEnServicioAsignado.setValue(Utility.getFechaHora());
        }

    }


    /**
     * Reads the whole cancelaciones node once and calls the listener exactly once. Only the first
     * true flag is evaluated, in this order: maximum search, maximum assigned, minimum search,
     * minimum assigned; if that sanction has expired, it is cleared and the check runs again. If
     * the read fails, the listener is not called.
     */
    public static void estoySancionado(OnSancion listener) {


        // modelo is also used inside the callback for the uid and for the minute parameters in
        // modelo.params.
        Modelo modelo = Modelo.getInstance();

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference ref = database.getReference("usuarios/"+modelo.uid+"/cancelaciones");
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {


                String mensaje;

                String fechaSancionadoPorCancelarMaximoEnBusqueda = null;
                String fechaSancionadoPorCancelarMaximoEnServicioAsignado = null;
                boolean sancionMaximoPorCancelarenBusqueda = false;
                boolean sancionMaximoPorCancelarenServicioAsignado = false;
                boolean sancionMinimoPorCancelarenBusqueda = false;
                boolean sancionMinimoPorCancelarenServicioAsignado = false;

                // Dates are read as strings. The four flags are cast straight to boolean, so a
                // non-boolean stored value would throw ClassCastException.
                if(dataSnapshot.hasChild("fechaSancionadoPorCancelarEnBusqueda"))
                    fechaSancionadoPorCancelarMaximoEnBusqueda = dataSnapshot.child("fechaSancionadoPorCancelarEnBusqueda").getValue().toString();

                if(dataSnapshot.hasChild("fechaSancionadoPorCancelarEnServicioAsignado"))
                    fechaSancionadoPorCancelarMaximoEnServicioAsignado = dataSnapshot.child("fechaSancionadoPorCancelarEnServicioAsignado").getValue().toString();

                if(dataSnapshot.hasChild("sancionMaximaPorCancelarEnBusqueda"))
                    sancionMaximoPorCancelarenBusqueda = (boolean)dataSnapshot.child("sancionMaximaPorCancelarEnBusqueda").getValue();

                if(dataSnapshot.hasChild("sancionMaximaPorCancelarEnServicioAsignado"))
                    sancionMaximoPorCancelarenServicioAsignado = (boolean)dataSnapshot.child("sancionMaximaPorCancelarEnServicioAsignado").getValue();

                if(dataSnapshot.hasChild("sancionMinimaPorCancelarEnBusqueda"))
                    sancionMinimoPorCancelarenBusqueda = (boolean)dataSnapshot.child("sancionMinimaPorCancelarEnBusqueda").getValue();

                if(dataSnapshot.hasChild("sancionMinimaPorCancelarEnServicioAsignado"))
                    sancionMinimoPorCancelarenServicioAsignado = (boolean)dataSnapshot.child("sancionMinimaPorCancelarEnServicioAsignado").getValue();

                if(sancionMaximoPorCancelarenBusqueda || sancionMaximoPorCancelarenServicioAsignado || sancionMinimoPorCancelarenBusqueda || sancionMinimoPorCancelarenServicioAsignado) {

                    if(sancionMaximoPorCancelarenBusqueda) {

                        // The stored date is parsed in the format with milliseconds and moved 24
                        // hours ahead. For example, a sanction stamped at 10:00 blocks the
                        // passenger until 10:00 the next day.
                        Date date = Utility.convertStringConHoraMilisToDate(fechaSancionadoPorCancelarMaximoEnBusqueda);
                        date = Utility.addHorasAFecha(date, 24);

                        // compareTo greater than 0 means the end of the sanction is still after
                        // the current time, which is taken from getFechaHora and parsed without
                        // milliseconds. An end exactly equal to now counts as expired.
                        if(date.compareTo(Utility.convertStringConHoraToDate(Utility.getFechaHora()))>0) {

                            mensaje = "No podrás solicitar ningún servicio hasta mañana porque el "+fechaSancionadoPorCancelarMaximoEnBusqueda+" excediste la cantidad máxima de servicios que puedes cancelar al buscar un conductor";

                            listener.tengoSancion(true, mensaje);

                        } else {

                            // On expiry, both search flags are cleared, the counter is reset and
                            // the date is removed. Then the check runs again, so a sanction still
                            // running for assigned services is reported.
                            setSancion("sancionMaximaPorCancelarEnBusqueda", false);
                            setSancion("sancionMinimaPorCancelarEnBusqueda", false);
                            resetContadorBusquedasCanceladas();
                            DatabaseReference refFecha = database.getReference("usuarios/"+modelo.uid+"/cancelaciones/fechaSancionadoPorCancelarEnBusqueda");
                            refFecha.removeValue();
                            estoySancionado(listener);
                        }

                    } else if(sancionMaximoPorCancelarenServicioAsignado) {

                        Date date = Utility.convertStringConHoraMilisToDate(fechaSancionadoPorCancelarMaximoEnServicioAsignado);
                        date = Utility.addHorasAFecha(date, 24);

                        if(date.compareTo(Utility.convertStringConHoraToDate(Utility.getFechaHora()))>0) {

                            mensaje = "No podrás solicitar ningún servicio hasta mañana porque el "+fechaSancionadoPorCancelarMaximoEnServicioAsignado+" excediste la cantidad máxima de servicios que puedes cancelar después de haberte asignado un conductor";

                            listener.tengoSancion(true, mensaje);
                        } else {

                            // When a maximum assigned-service sanction expires, both assigned
                            // flags are cleared, the counter is reset to 0 and the date is
                            // removed, the same way as for search.
                            setSancion("sancionMaximaPorCancelarEnServicioAsignado", false);
                            setSancion("sancionMinimaPorCancelarEnServicioAsignado", false);
                            resetContadorServiciosAsignadosCancelados();
                            DatabaseReference refFecha = database.getReference("usuarios/"+modelo.uid+"/cancelaciones/fechaSancionadoPorCancelarEnServicioAsignado");
                            refFecha.removeValue();
                            estoySancionado(listener);
                        }

                    } else if(sancionMinimoPorCancelarenBusqueda) {

                        // The minimum search sanction starts from the same date that
                        // addCancelacionToHistorico writes for search, but it lasts a configured
                        // number of minutes. For example, with 15 minutes and a date of 10:00, the
                        // passenger is blocked until 10:15.
                        Date date = Utility.convertStringConHoraMilisToDate(fechaSancionadoPorCancelarMaximoEnBusqueda);
                        date = Utility.addMinutosAFecha(date, modelo.params.parametroCancelacionMinutosSancionPorCancelarEnBusqueda);

                        if(date.compareTo(Utility.convertStringConHoraToDate(Utility.getFechaHora())) > 0) {

                            mensaje = "No podrás solicitar ningún servicio por "+modelo.params.parametroCancelacionMinutosSancionPorCancelarEnBusqueda+" minutos a partir de "+fechaSancionadoPorCancelarMaximoEnBusqueda + " porque excediste la cantidad mínima de servicios que puedes cancelar al buscar un conductor";

                            listener.tengoSancion(true, mensaje);
                        } else {

                            // Only the minimum flag and the date are cleared here. The search
                            // counter is not reset, unlike in the expired maximum branch.
                            setSancion("sancionMinimaPorCancelarEnBusqueda", false);
                            DatabaseReference refFecha = database.getReference("usuarios/"+modelo.uid+"/cancelaciones/fechaSancionadoPorCancelarEnBusqueda");
                            refFecha.removeValue();
                            estoySancionado(listener);
                        }

                    } else if(sancionMinimoPorCancelarenServicioAsignado) {

                        Date date = Utility.convertStringConHoraMilisToDate(fechaSancionadoPorCancelarMaximoEnServicioAsignado);
                        // Same minutes-based window for assigned services, measured from the
                        // assigned-service sanction date and its own parameter.
                        date = Utility.addMinutosAFecha(date, modelo.params.parametroCancelacionMinutosSancionPorCancelarEnServicioAsignado);

                        if(date.compareTo(Utility.convertStringConHoraToDate(Utility.getFechaHora())) > 0) {

                            mensaje = "No podrás solicitar ningún servicio por "+modelo.params.parametroCancelacionMinutosSancionPorCancelarEnServicioAsignado+" minutos a partir de "+fechaSancionadoPorCancelarMaximoEnServicioAsignado+" porque excediste la cantidad mínima de servicios que puedes cancelar después de haberte asignado un conductor";
                            listener.tengoSancion(true, mensaje);
                        } else {

                            // This branch is reached only when the other three flags were false,
                            // so no other sanction can still be running. It reports no sanction
                            // directly instead of running the check again, and it does so before
                            // the clearing writes are queued.
                            listener.tengoSancion(false, "");

                            setSancion("sancionMinimaPorCancelarEnServicioAsignado", false);
                            DatabaseReference refFecha = database.getReference("usuarios/"+modelo.uid+"/cancelaciones/fechaSancionadoPorCancelarEnServicioAsignado");
                            refFecha.removeValue();
                        }

                    }

                } else {

                    // No sanction flag is true, so the passenger is reported as not sanctioned,
                    // whatever dates or counters are stored.
                    mensaje = "";
                    listener.tengoSancion(false, mensaje);

                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

    }

}
