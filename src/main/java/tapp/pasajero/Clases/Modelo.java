/*
 * Holds the passenger app's shared state in one process-wide instance: the signed-in user, current
 * and past services, companies, cities, vehicle types, parameters, and the Firebase listeners kept
 * in its maps. Services live in three lists: servicios, viejitas (the history) and
 * serviciosHistorial. Each list is searched by id, so adding a known id replaces that entry in
 * place. History views either sort viejitas by origin date and time or by timestamp and cut it to
 * ten entries, or filter it by month into filtrohistorialmes. reiniciarCarga chains user
 * validation, passenger load and company load before signalling its caller, and pararListeners
 * detaches the listeners held in the three maps.
 */
package tapp.pasajero.Clases;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import tapp.pasajero.Comandos.CmdEmpresa;
import tapp.pasajero.Comandos.ComandoOrdenesPasajeroUltimosDiez;
import tapp.pasajero.Comandos.ComandoPasajero;
import tapp.pasajero.Comandos.ComandoValidarUsuario;
import tapp.pasajero.sistema.Sistema;
import tapp.pasajero.sistema.Utility;

/**
 * Both callbacks of the history listener it implements have empty bodies.
 */
public class Modelo implements ComandoOrdenesPasajeroUltimosDiez.OnOrdenesPasajeroHistorialChangeListener {

    /**
     * Created eagerly when the class loads; the private constructor leaves getInstance as the only
     * way to reach it.
     */
    private static Modelo ourInstance = new Modelo();

    /**
     * Built with this instance as its listener during field initialisation, so it exists as soon
     * as the singleton does.
     */
    ComandoOrdenesPasajeroUltimosDiez comandoOrdenesPasajeroUltimosDiez = new ComandoOrdenesPasajeroUltimosDiez(this);

    public static Modelo getInstance() {
        return ourInstance;
    }

    public Pasajero pasajero = new Pasajero();

    public Conductor conductor = new Conductor();

    public String uid = "";

    public String idUltimoServicioFinalizado = "";

    public String validaUsuario = "";

    /**
     * Labels for today, tomorrow and the day after; formatearFecha produces them and
     * convertToFecha recognises them by index, so both rely on this order.
     */
    public String[] fechas = new String[]{"Hoy", "Mañana", "Pasado Mañana"};

    /**
     * Pattern with weekday, month name and day but no year; formatearFecha compares dates by their
     * text in this pattern, and convertToFecha parses the same pattern.
     */
    private SimpleDateFormat df = new SimpleDateFormat("EEEE, MMMM dd");
    /**
     * In these patterns hh is the 1-12 hour padded to two digits and h is unpadded; the patterns
     * ending in a carry the AM/PM marker, and the others omit it.
     */
    public SimpleDateFormat dfull = new SimpleDateFormat("dd/MM/yyyy hh:mm a");
    public SimpleDateFormat dfull2 = new SimpleDateFormat("dd/MM/yyyy hh:mm");
    public SimpleDateFormat dfull3 = new SimpleDateFormat("dd/MM/yyyy h:mm a");
    public SimpleDateFormat dfull4 = new SimpleDateFormat("dd/MM/yyyy h:mm");
    public SimpleDateFormat dfsimple = new SimpleDateFormat("dd/MM/yyyy");
    public int selectPosition = -1;
    public int selectPositionAnterior = 0;

    public boolean selectImge = false;

    public int notificacacion = 0;

    public Params params = new Params();

    public int catidadOrdenes = 0;

    public boolean appcerradaAbierta = false;

    public double latitud = 0.0;
    public double longitud = 0.0;

    public String idGpsUbicacion = "";

    public String lastCiudad = "ORIGEN";

    public String pais = "Colombia";

    public Servicio currentService = new Servicio();

    public Empresa empresa = null;

    public ArrayList<Pasajero> empresariales = new ArrayList<>();

    public boolean yaEstaPidiendoServicio = false;

    private OnModeloChangelistener mListener;

    public ArrayList<Servicio> servicios = new ArrayList<>();
    public ArrayList<Servicio> serviciosHistorial = new ArrayList<>();
    public ArrayList<Vehiculos> listavehiculos = new ArrayList<>();

    /**
     * Each listener is keyed by the query or reference it was attached to, so pararListeners can
     * detach it; putting a second listener under the same key replaces the first in the map.
     */
    public HashMap<Query, ChildEventListener> hijosListener = new HashMap<>();

    public HashMap<Query, ValueEventListener> hijosListenerValue = new HashMap<>();

    public HashMap<DatabaseReference, ChildEventListener> hijosListenerRef = new HashMap<>();

    public DatabaseReference refUbicacionCondutor;
    public ValueEventListener listenerUbicacionCondutor;

    public Location cLoc;
    public Location posActaul;
    public Context context;

    public String lastIdCancelado = "";

    private Modelo() {

    }

    /**
     * Acts only when both the reference and the listener are set; neither field is cleared
     * afterwards.
     */
    public void pararUbicacionConductor(){
        if (refUbicacionCondutor != null && listenerUbicacionCondutor != null) {
            refUbicacionCondutor.removeEventListener(listenerUbicacionCondutor);
        }
    }

    public void setModeloListener(OnModeloChangelistener listener) {
        mListener = listener;
    }

    /**
     * Counts history entries whose yaCalificado is false.
     */
    public int sinCalificar(){
        int res = 0;
        for (Servicio servicio : viejitas) {
            if (!servicio.yaCalificado){
                res++;
            }
        }
        return res;
    }

    /**
     * Returns true only when a service with the same id was already present and its estado differs
     * from s.estado. A new id is appended and returns false. Example: stored "Asignado", incoming
     * "Finalizado" with the same id, so the entry is replaced and the result is true.
     */
    public boolean addServicio(Servicio s) {
        boolean res = false;
        int index = getIndexServicio(s);
        if (index >= 0) {
            // Ya existe, reemplazarlo
            // Se cambio el estado
            if (!s.estado.equals(servicios.get(index).estado)) {
                res = true;
            }
            servicios.set(index, s);
        } else {
            // Agregarlo
            servicios.add(s);
            res = false;
        }
        return res;
    }

    /**
     * Removes the entry with the same id from viejitas. Returns true only if it existed and its
     * estado differed from s.estado; when the id is absent the list is untouched and the result is
     * false.
     */
    public boolean deleteServicioViejitas(Servicio s) {
        boolean res = false;
        int index = getIndexViejitas(s);
        if (index >= 0) {
            if (!s.estado.equals(viejitas.get(index).estado)) {
                res = true;
            }
            viejitas.remove(index);
        }
        return res;
    }

    /**
     * Same replace-or-append rule and return value as addServicio, applied to viejitas.
     */
    public boolean addServicioViejitas(Servicio s) {
        boolean res = false;
        int index = getIndexViejitas(s);
        if (index >= 0) {
            // Ya existe, reemplazarlo
            // Se cambio el estado
            if (!s.estado.equals(viejitas.get(index).estado)) {
                res = true;
            }
            viejitas.set(index, s);
        } else {
            // Agregarlo
            viejitas.add(s);
            res = false;
        }
        return res;
    }

    /**
     * Same replace-or-append rule and return value as addServicio, applied to serviciosHistorial.
     */
    public boolean addServicioH(Servicio s) {
        boolean res = false;
        int index = getIndexServicioH(s);
        if (index >= 0) {
            // Ya existe, reemplazarlo
            // Se cambio el estado
            if (!s.estado.equals(serviciosHistorial.get(index).estado)) {
                res = true;
            }
            serviciosHistorial.set(index, s);
        } else {
            // Agregarlo
            serviciosHistorial.add(s);
            res = false;
        }
        return res;
    }

    /**
     * Position of the first element whose id equals s.id, or -1; each stored id must be non-null
     * because equals is called on it.
     */
    private int getIndexServicio(Servicio s) {
        int index = 0;
        for (Servicio servicio : servicios) {
            if (servicio.id.equals(s.id)) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * Same linear id search as getIndexServicio, over viejitas.
     */
    private int getIndexViejitas(Servicio s) {
        int index = 0;
        for (Servicio servicio : viejitas) {
            if (servicio.id.equals(s.id)) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * Same linear id search as getIndexServicio, over serviciosHistorial.
     */
    private int getIndexServicioH(Servicio s) {
        int index = 0;
        for (Servicio servicio : serviciosHistorial) {
            if (servicio.id.equals(s.id)) {
                return index;
            }
            index++;
        }
        return -1;
    }

    private ArrayList<Servicio> ordenes = new ArrayList<>();

    public ArrayList<Servicio> viejitas = new ArrayList<>();

    public ArrayList<Servicio> filtrohistorialmes = new ArrayList<>();


    public ArrayList<Servicio> getOrdenes() {

        return ordenes;
    }

    /**
     * Searches the current services, not the history; returns the first id match or null.
     */
    public Servicio getOrdenById(String id) {
        for (Servicio orde : servicios) {
            if (orde.getId().equals(id)) {

                return orde;
            }
        }

        return null;


    }

    /**
     * Drops every viejitas entry with dato's id through the iterator, which allows removal during
     * the loop, then appends dato; a replaced entry therefore moves to the end.
     */
    public void adicionarNuevaOrdenHistorial(Servicio dato) {

        Iterator<Servicio> iterator = viejitas.iterator();
        while (iterator.hasNext()) {
            Servicio servicio = iterator.next();
            if (servicio.getId().equals(dato.getId())) {


                iterator.remove();
            }
        }
        viejitas.add(dato);
    }

    public void llamarServicios() {
    }

    public void llamarServiciosHistorial() {
    }

    /**
     * Sorts viejitas in place, newest origin date and time first, and returns a new list of at
     * most its first ten; viejitas itself keeps every entry. Example: with 12 entries the 10
     * latest are returned.
     */
    public ArrayList<Servicio> getHistorial() {


        Collections.sort(this.viejitas, new Comparator<Servicio>()
        {


            @Override
            public int compare(Servicio p1, Servicio p2) {
                Date f1 = Utility.convertStringConHoraToDateOld(p1.fechaEnOrigen + " " + p1.horaEnOrigen);
                Date f2 = Utility.convertStringConHoraToDateOld(p2.fechaEnOrigen + " " + p2.horaEnOrigen);

                // Returning 1 when p2 is later puts later dates before earlier ones.
                if(f2.equals(f1)) {
                    return 0;
                } else if(f2.after(f1)) {
                    return 1;
                } else {
                    return -1;
                }
            }
        });

        // subList is only a view, so copying it keeps the returned list unaffected by later sorts
        // of viejitas; with 3 entries Math.min gives 3 and all are returned.
        ArrayList<Servicio> nuevoviejitas = new ArrayList<Servicio>(viejitas.subList(0, Math.min(10, viejitas.size())));
        return nuevoviejitas;
    }

    /**
     * Same lookup in viejitas as getOrdenHistorialNuevo, logging each entry it visits.
     */
    public Servicio getOrdenHistorial(String id) {
        for (Servicio orde : viejitas) {
            if (orde.getId().equals(id)) {
                Log.v("orden","orden"+orde);
                return orde;
            }else {
                Log.v("orden","orden"+orde);
            }
        }

        return null;


    }

    /**
     * Looks the id up among every entry of viejitas. Returns null when no match is found.
     */
    public Servicio getOrdenHistorialNuevo(String id) {
        for (int i = 0; i < viejitas.size(); i++) {
            if (id.equals(viejitas.get(i).getId())){
                return viejitas.get(i);
            }

        }

        return null;


    }

    /**
     * Sorts by timestamp ascending, reverses so the newest comes first, then removes from the tail
     * until ten remain; unlike getHistorial, this drops the older entries from the model itself.
     */
    public void filtrarUltimosDiezHistorial() {


        Collections.sort(this.viejitas, new Comparator<Servicio>() {

            public int compare(Servicio o1, Servicio o2) {
                return (o1.getTimeStamp().compareTo(o2.getTimeStamp()));
            }


        });
        Collections.reverse(this.viejitas);

        while (this.viejitas.size() > 10) {
            this.viejitas.remove(this.viejitas.size() - 1);
        }


    }

    /**
     * Maps the three labels in fechas to now, now plus one day and now plus two days. Any other
     * text must match the df pattern or parseDateTime throws; it is taken in the current year, or
     * in the next one when that day has passed.
     */
    public DateTime convertToFecha(String cadena) {

        if (cadena.equals(fechas[0])) {
            DateTime now = DateTime.now();
            return now;
        } else if (cadena.equals(fechas[1])) {
            DateTime manana = DateTime.now().plusDays(1);
            return manana;
        } else if (cadena.equals(fechas[2])) {
            DateTime pasado = DateTime.now().plusDays(2);
            return pasado;
        }
        // The year comes from withDefaultYear because the pattern has none. A parsed result falls
        // at the start of its day, whereas the three labels keep the current time of day.
        DateTimeFormatter formato = DateTimeFormat.forPattern("EEEE, MMMM dd").withDefaultYear(DateTime.now().getYear());
        DateTime result = formato.parseDateTime(cadena);
        // The text has no year: a day already past this year is next year's.
        if (result.isBefore(DateTime.now().withTimeAtStartOfDay()))
            result = formato.withDefaultYear(DateTime.now().getYear() + 1).parseDateTime(cadena);
        return result;
    }



    /**
     * Compares the df text of date with that of today, tomorrow and the day after, so time of day
     * is ignored. Example: a date tomorrow at 23:00 yields "Mañana"; any day beyond the third gets
     * its df text.
     */
    public String formatearFecha(Date date) {
        String dataFormateada = null;
        if (df.format(date).equals(df.format(new Date()))) {
            dataFormateada = fechas[0];
        } else {
            GregorianCalendar cal = new GregorianCalendar();
            cal.add(Calendar.DATE, 1);
            if (df.format(date).equals(df.format(cal.getTime()))) {
                dataFormateada = fechas[1];
            } else {
                // cal already moved one day ahead above, so this second step reaches the day after
                // tomorrow.
                cal.add(Calendar.DATE, 1);
                if (df.format(date).equals(df.format(cal.getTime()))) {
                    dataFormateada = fechas[2];
                } else {
                    dataFormateada = df.format(date);
                }
            }
        }
        return dataFormateada;
    }

    /**
     * Parses date as dd/MM/yyyy and keeps the viejitas entries whose fechaEnOrigen is in the same
     * year and month, sorted newest first. filtrohistorialmes is cleared and returned itself, so
     * callers share that list. Example: any day in March matches every entry dated in March of
     * that year.
     */
    public ArrayList<Servicio> filtrarPorFechaYCliente(String date) {
        Date date2 = null;
        try {
            date2 = dfsimple.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        filtrohistorialmes.clear();
        for (Servicio viejita : viejitas) {


            String fecha = viejita.getFechaEnOrigen();
            Date date1=null;
            try {
                date1 = dfsimple.parse(fecha);

                // Day of month is ignored; only the year and month of the two dates must be equal.
                if (date2.getYear() == date1.getYear() && date2.getMonth() == date1.getMonth()) {
                    filtrohistorialmes.add(viejita);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }


        }

        Collections.sort(filtrohistorialmes, new Comparator<Servicio>()
        {


            @Override
            public int compare(Servicio p1, Servicio p2) {


                Date f1 = Utility.convertStringConHoraToDate(p1.fechaEnOrigen + " " + p1.horaEnOrigen);
                Date f2 = Utility.convertStringConHoraToDate(p2.fechaEnOrigen + " " + p2.horaEnOrigen);

                if(f2.after(f1)) {
                    return 1;
                } else {
                    return -1;
                }
            }
        });

        return filtrohistorialmes;
    }
    /**
     * Sorts servicios in place, earlier origin date and time first (-1 when p2 is later), and
     * returns the list itself rather than a copy.
     */
    public ArrayList<Servicio> getServiciosOrdenados() {
        Collections.sort(servicios, new Comparator<Servicio>()
        {
            @Override
            public int compare(Servicio p1, Servicio p2) {
                Date f1 = Utility.convertStringConHoraToDate(p1.fechaEnOrigen + " " + p1.horaEnOrigen);
                Date f2 = Utility.convertStringConHoraToDate(p2.fechaEnOrigen + " " + p2.horaEnOrigen);

                if(f2.after(f1)) {
                    return -1;
                } else {
                    return 1;
                }
            }
        });
        return servicios;
    }

    @Override
    public void cargoHisTorialP() {

    }

    @Override
    public void cargoUnaOrdenesPasajeroHistorial() {

    }


    public ArrayList<Empresa> clientesEmpresases = new ArrayList<>();

    /**
     * True only for a company that has this nit and tipoPersona "juridica"; a company with the
     * same nit but another type does not count.
     */
    public boolean existeNit(String nit) {
        boolean res = false;
        for (Empresa clientesEmpresase : clientesEmpresases) {
            if (clientesEmpresase.getNit().equals(nit) && clientesEmpresase.tipoPersona.equals("juridica")) {
                return true;
            }
        }
        return res;
    }

    /**
     * Returns the id of the first company with this nit, whatever its tipoPersona, or null when
     * none matches.
     */
    public String getIdEmpresa(String nit) {
        String res = null;
        for (Empresa clientesEmpresase : clientesEmpresases) {
            if (clientesEmpresase.getNit().equals(nit)) {
                return clientesEmpresase.id;
            }
        }
        return res;
    }

    public ArrayList<Ciudad> ciudades = new ArrayList<>();
    public List<Ciudad> data = new ArrayList<>();

    public List<Pasajero> dataPasajerosE = new ArrayList<>();

    public Sistema sistema = new Sistema();


    /**
     * Removes each stored listener from its query or reference; the maps themselves keep their
     * entries.
     */
    public void pararListeners() {
        for (Map.Entry<Query, ChildEventListener> entry : hijosListener.entrySet()) {
            entry.getKey().removeEventListener(entry.getValue());
        }
        for (Map.Entry<Query, ValueEventListener> entry : hijosListenerValue.entrySet()) {
            entry.getKey().removeEventListener(entry.getValue());
        }
        for (Map.Entry<DatabaseReference, ChildEventListener> entry : hijosListenerRef.entrySet()) {
            entry.getKey().removeEventListener(entry.getValue());
        }
    }

    /**
     * Counts services whose estado is none of the three closing states; the match is exact and
     * case-sensitive.
     */
    public int getNumeroServicios() {
        int res = 0;
        for (Servicio s : servicios) {
            if (!s.estado.equals("Finalizado")
                    && !s.estado.equals("Anulado")
                    && !s.estado.equals("Cancelado")) {
                // Servicio en curso
                res++;
            }
        }
        return res;
    }

    public void procesarNotificacionCambioDeEstado() {
    }

    public interface OnModeloChangelistener {
        public void setActualizoListadoDeServicios();

        public void setActualizoListadoDeServiciosHistoricos();
    }

    public interface OnModelListener {
        public void terminoPrecarga();
    }

    /**
     * Returns at once, without calling listener, when no Firebase user is signed in. Otherwise it
     * stores uid and validates the user; on success it loads and stores the passenger, then loads
     * the company, and only then calls terminoPrecarga. The error and pending callbacks are empty,
     * so listener is not called in those cases.
     */
    public void reiniciarCarga(final OnModelListener listener) {
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser currentUser = mAuth.getCurrentUser();
        if (currentUser == null) {
            return;
        }
        uid = currentUser.getUid();
        ComandoValidarUsuario comandoValidarUsuario = new ComandoValidarUsuario(new ComandoValidarUsuario.OnOValidarUsuarioChangeListener() {
            @Override
            public void validandoPasajeroOK() {
                ComandoPasajero.getPasajero(uid, new ComandoPasajero.OnPasajeroChangeListener() {
                    @Override
                    public void cargoPasajero(Pasajero pasajero) {
                        Modelo.this.pasajero = pasajero;
                        CmdEmpresa.getEmpresa(new CmdEmpresa.OnEmpresaListener() {
                            @Override
                            public void cargoEmpresa() {
                                listener.terminoPrecarga();
                            }
                        });

                    }
                });

            }
            @Override
            public void validandoPasajeroError() {
            }
            @Override
            public void pasajeroPendiente() {
            }
        });
        comandoValidarUsuario.validarUsuario();
    }

    /**
     * Keeps every vehicle type except "Exclusivo mujer", which is included only when
     * empresa.exclusivoMujer is set; empresa is read whenever that entry is present in
     * listavehiculos.
     */
    public ArrayList<Vehiculos> getVehiculos(){
        ArrayList<Vehiculos> res = new ArrayList<>();
        for (Vehiculos vehiculo : listavehiculos) {
            if (vehiculo.nombre.equals("Exclusivo mujer")) {
                if (empresa.exclusivoMujer) {
                    res.add(vehiculo);
                }
            } else {
                res.add(vehiculo);
            }
        }
        return res;
    }

    /**
     * Maps a display nombre to the idNombre of the first matching vehicle, or to an empty string
     * when none matches.
     */
    public String getOldNameOfVehicule(String nombre){
        for (Vehiculos vehiculo : listavehiculos) {
            if (vehiculo.nombre.equals(nombre)) {
                return vehiculo.idNombre;
            }
        }
        return "";
    }

    /**
     * Removes the service with the same id from servicios; an absent id leaves the list unchanged.
     */
    public void deleteServicioEnModelo(Servicio servicio) {
        int index =  getIndexServicio(servicio);
        if (index >= 0){
            servicios.remove(index);
        }
    }

    /**
     * Exact, case-sensitive match against the names in ciudades.
     */
    public boolean ciudadEsValida(String ciudad) {
        boolean res = false;
        for (Ciudad c : ciudades) {
            if (c.nombre.equals(ciudad)) {
                return true;
            }
        }
        return res;
    }


}
