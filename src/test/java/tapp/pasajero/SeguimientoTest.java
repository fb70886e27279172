/*
 * Follows an order after a driver takes it, on two tracking screens. Changes of state are driven
 * by writing into the database as the driver app or a dispatcher would, and the tests check
 * titles, dialogs, map markers and cancellation records. abrirMapa signs the passenger in, starts
 * the app and waits for routes. seguimiento asks for a taxi now and writes an assignment so the
 * waiting screen opens UbicacionConductorDos; it also stores the order id in the id field that
 * later paths use. orden writes scheduled orders straight under ordenes/pendientes, and lista with
 * abrirOrden opens them through ListaServicios. When a test moves from the first screen to the
 * list, it pauses and stops that screen and restarts the map, so one screen is in front at a time.
 */
package tapp.pasajero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Clases.Servicio;
import tapp.pasajero.auto.EsperarConfirmacion;
import tapp.pasajero.auto.UbicacionConductorDos;
import tapp.pasajero.pasajeros.CrearPasajero;
import tapp.pasajero.servicio.ConfirmarServicio;
import tapp.pasajero.servicio.UbicacionConductor;
import tapp.pasajero.servicio.listados.ListaServicios;

/**
 * Following the driver: UbicacionConductorDos for a taxi asked for now (EsperarConfirmacion opens
 * it when a driver takes the order) and UbicacionConductor for an order of the active services list
 * (ListaServicios, the map's clock), with the order's detail (ConfirmarServicio).
 */
public class SeguimientoTest extends AppTest {

    private String uid;
    /**
     * Set by seguimiento; tests that never call it use their own order ids instead.
     */
    private String id;
    /**
     * Typed with a wildcard because only Activity methods and lifecycle calls are used on it.
     */
    private ActivityController<? extends Activity> mapa;

    @Before
    public void abrirMapa() {
        uid = signInPassenger("ana@correo.com");
        write("usuarios/" + uid + "/estado", "aprobado");
        write("usuarios/" + uid + "/categoria", "A");
        guardarViaje(uid);
        ubicarDispositivo(4.5981, -74.0758);
        mapa = arrancar();
        // Lets the map's route work finish before the first tap.
        esperarRutas();
    }

    /** Asks for a taxi now from the map; a dispatcher gives the order to the seed's driver and car. */
    private ActivityController<UbicacionConductorDos> seguimiento() {
        mapa.get().findViewById(R.id.pideYa).performClick();
        ActivityController<EsperarConfirmacion> espera = abrir(mapa, EsperarConfirmacion.class);
        // Taken from the model while this order is its current one, before any state changes.
        id = Modelo.getInstance().currentService.id;
        Map<String, Object> asignacion = new HashMap<>();
        asignacion.put("estado", "Asignado");
        asignacion.put("conductor", "conductor01");
        asignacion.put("matricula", "SXT482");
        asignacion.put("marca", "Hyundai");
        asignacion.put("referencia", "Atos");
        asignacion.put("color", "Amarillo");
        // updateChildren changes only these fields and keeps the rest of the order; the assigned
        // state is what makes the waiting screen open the tracking screen.
        db("ordenes/pendientes/" + id).updateChildren(asignacion);
        return abrir(espera, UbicacionConductorDos.class);
    }

    /**
     * An order from Bogotá to Medellín, to be picked up in minutos from now: given by a dispatcher
     * to the seed's driver and car, or with conductor null still waiting for one.
     */
    private void orden(String idOrden, String numero, int minutos, String conductor) {
        // The multiplication is done in long so large values of minutos cannot overflow int; for
        // example, 180 minutes gives 10,800,000 ms.
        Date recogida = new Date(System.currentTimeMillis() + minutos * 60000L);
        Map<String, Object> orden = new HashMap<>();
        orden.put("consecutivoOrden", numero);
        orden.put("origen", "Bogotá");
        orden.put("destino", "Medellín");
        // Locale.US fixes the date and hour text, including the AM/PM marker, whatever the
        // machine's locale is.
        orden.put("fechaEnOrigen", new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(recogida));
        orden.put("horaEnOrigen", new SimpleDateFormat("h:mm a", Locale.US).format(recogida));
        // With no driver the order is NoAsignado and carries no plate.
        orden.put("estado", conductor == null ? "NoAsignado" : "Asignado");
        orden.put("conductor", conductor);
        orden.put("matricula", conductor == null ? null : "SXT482");
        Map<String, Object> pasajeros = new HashMap<>();
        // Names the signed-in passenger among the order's passengers.
        pasajeros.put(uid, "empresarial");
        orden.put("pasajeros", pasajeros);
        // write replaces the whole order, so calling orden again with the same id, as when the
        // pickup is moved, resets every field.
        write("ordenes/pendientes/" + idOrden, orden);
    }

    /** Opens an order's tracking from the active services list (the map's clock). */
    private ActivityController<UbicacionConductor> desdeLaLista(String idOrden) {
        return abrirOrden(lista(), idOrden);
    }

    private ActivityController<ListaServicios> lista() {
        mapa.get().findViewById(R.id.btnreloj).performClick();
        return abrir(mapa, ListaServicios.class);
    }

    private static ActivityController<UbicacionConductor> abrirOrden(ActivityController<ListaServicios> lista, String idOrden) {
        ListView filas = lista.get().findViewById(R.id.lista);
        // The loop clicks each row whose order id matches; if no row matches, nothing is clicked.
        for (int i = 0; i < filas.getAdapter().getCount(); i++) {
            if (idOrden.equals(((Servicio) filas.getAdapter().getItem(i)).id)) {
                shadowOf(filas).performItemClick(i);
            }
        }
        return abrir(lista, UbicacionConductor.class);
    }

    private static AlertDialog dialogo() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String titulo() {
        return shadowOf(dialogo()).getTitle().toString();
    }

    /**
     * boton is one of the DialogInterface button constants; idle then runs what the answer queued.
     */
    private static void responder(int boton) {
        dialogo().getButton(boton).performClick();
        idle();
    }

    /** Taps the screen's button that shows texto. */
    private static void pulsar(Activity a, String texto) {
        ArrayList<View> botones = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(botones, texto, View.FIND_VIEWS_WITH_TEXT);
        // The first view whose text contains texto, ignoring case, is tapped; the call throws if
        // no view matches.
        botones.get(0).performClick();
        idle();
    }

    /** The passenger leaves the screen and comes back to it. */
    private static void volver(ActivityController<? extends Activity> c) {
        // Leaving and coming back runs onRestart and onResume, which is when the tests below
        // expect the screens to ask the passenger what to do.
        c.pause().stop().restart().resume();
        idle();
    }

    /** Where the screen put the driver's marker (the route's first point), once the route is drawn. */
    private static LatLng conductorEnElMapa(Activity a) throws Exception {
        esperarRutas();
        // Reads the private marker field mOrigen through reflection, so renaming that field breaks
        // these checks.
        Field f = a.getClass().getDeclaredField("mOrigen");
        f.setAccessible(true);
        return ((Marker) f.get(a)).getPosition();
    }

    @Test
    public void conductorAsignadoEnCaminoSeVeEnElMapaYSeLeLlama() throws Exception {
        ActivityController<UbicacionConductorDos> seg = seguimiento();
        UbicacionConductorDos pantalla = seg.get();
        assertEquals("Asignado", texto(pantalla, R.id.titulo));
        assertEquals("Carlos Gómez", texto(pantalla, R.id.nombre));
        assertEquals("Placa: SXT482", texto(pantalla, R.id.placa));
        assertEquals("Hyundai Atos  |  Amarillo", texto(pantalla, R.id.marca));
        assertEquals(View.VISIBLE, pantalla.findViewById(R.id.tarifa).getVisibility());
        assertTrue(texto(pantalla, R.id.tarifa).startsWith("Tarifa aprox."));
        // The fare shown must be exactly the model's approximate value for the current service.
        assertEquals(Modelo.getInstance().currentService.getValorAproximado(), texto(pantalla, R.id.tarifa));

        // The driver sets off; the driver app writes where the car is, twice.
        write("ordenes/pendientes/" + id + "/estado", "En Camino");
        assertEquals("¡Tu servicio ya está en camino!", texto(pantalla, R.id.titulo));
        // Two positions are written in turn, and the marker must follow the latest one each time.
        write("ubicacionOrdenes/" + id + "/ubicacionConductor", coordenadas(4.6100, -74.0700));
        assertEquals(4.6100, conductorEnElMapa(pantalla).latitude, 1e-5);
        write("ubicacionOrdenes/" + id + "/ubicacionConductor", coordenadas(4.6050, -74.0720));
        assertEquals(4.6050, conductorEnElMapa(pantalla).latitude, 1e-5);

        pulsar(pantalla, "Llamar");
        Intent llamada = shadowOf(pantalla).getNextStartedActivity();
        // ACTION_DIAL opens the dialer with the driver's number and does not place the call.
        assertEquals(Intent.ACTION_DIAL, llamada.getAction());
        assertEquals("tel:3157778899", llamada.getDataString());

        // The same from the active services list.
        seg.pause().stop();
        mapa.restart().resume();
        orden("orden7", "GEN000007", 60, "conductor01");
        // Gives the order a pickup point, which orders written by orden do not have.
        write("ordenes/pendientes/orden7/ubicacionOrigen", coordenadas(4.5981, -74.0758));
        UbicacionConductor deLaLista = desdeLaLista("orden7").get();
        write("ordenes/pendientes/orden7/estado", "En Camino");
        write("ubicacionOrdenes/orden7/ubicacionConductor", coordenadas(4.6100, -74.0700));
        assertEquals(4.6100, conductorEnElMapa(deLaLista).latitude, 1e-5);
    }

    @Test
    public void pantallaPausadaSinDetenerseSigueOyendoLaOrden() {
        // A dialog or a translucent screen pauses a screen and leaves it in sight.
        ActivityController<UbicacionConductorDos> seg = seguimiento();
        // A pause followed by a resume must not stop the screen from taking later changes of
        // state.
        seg.pause().resume();
        write("ordenes/pendientes/" + id + "/estado", "En Camino");
        assertEquals("¡Tu servicio ya está en camino!", texto(seg.get(), R.id.titulo));

        seg.pause();
        // Another screen is started and brought to the front while this one is only paused; the
        // state dialog must still appear.
        Robolectric.buildActivity(CrearPasajero.class).setup().pause().resume();
        write("ordenes/pendientes/" + id + "/estado", "Transportando");
        assertEquals("Estado de servicio", titulo());
        assertTrue(shadowOf(dialogo()).getMessage().toString().endsWith("se encuentra Transportando"));
    }

    @Test
    public void cancelarConConductorAsignadoSancionaSegunLosParametros() {
        ActivityController<UbicacionConductorDos> seg = seguimiento();
        // Opened for an order the model doesn't hold, the screen fetches it; taps before it comes do nothing.
        Servicio orden = Modelo.getInstance().getOrdenById(id);
        // Removing the order from the model makes the next screen fetch it, because the model
        // cannot supply it.
        Modelo.getInstance().deleteServicioEnModelo(orden);
        // Only created, not started, so the order has not arrived when the taps below are made.
        UbicacionConductorDos cargando = Robolectric.buildActivity(UbicacionConductorDos.class, seg.getIntent()).create().get();
        // Taps made while the order is missing must start nothing; the order is put back in the
        // model afterwards for the real screen.
        cargando.didTapCancelarYaAsignado(null);
        cargando.didTapVerDetalles(null);
        assertNull(shadowOf(cargando).getNextStartedActivity());
        Modelo.getInstance().addServicio(orden);
        pulsar(seg.get(), "Cancelar");
        assertEquals("Confirmación", titulo());
        responder(DialogInterface.BUTTON_POSITIVE);

        assertTrue(seg.get().isFinishing());
        assertEquals("Cancelado", read("ordenes/pendientes/" + id + "/estado"));
        // The params give the minimum sanction at the first assigned service cancelled.
        String c = "usuarios/" + uid + "/cancelaciones/";
        // The first assigned-service cancellation already gives the minimum sanction and records
        // when it was given.
        assertEquals(1L, read(c + "cantidadDeServiciosAsignadosCancelados"));
        assertEquals(true, read(c + "sancionMinimaPorCancelarEnServicioAsignado"));
        assertNotNull(read(c + "fechaSancionadoPorCancelarEnServicioAsignado"));
        Map<?, ?> historial = (Map<?, ?>) read(c + "historial");
        Map<?, ?> cancelacion = (Map<?, ?>) historial.values().iterator().next();
        assertEquals("ServicioAsignado", cancelacion.get("canceladoEn"));
        assertEquals(true, cancelacion.get("aplicaSancion"));
        assertEquals(id, cancelacion.get("idServicio"));
    }

    @Test
    public void noSeCancelaConElConductorEnLaRecogidaNiSinElTiempoDeLaEmpresa() {
        ActivityController<UbicacionConductorDos> seg = seguimiento();
        write("ordenes/pendientes/" + id + "/estado", "En Camino");
        // envioPuntoRecogida means the driver has reached the pickup point, and from then on
        // cancelling is refused.
        write("ordenes/pendientes/" + id + "/envioPuntoRecogida", true);
        assertEquals("¡Tu conductor ha llegado!", texto(seg.get(), R.id.titulo));
        assertEquals(View.VISIBLE, seg.get().findViewById(R.id.recuerda).getVisibility());
        pulsar(seg.get(), "Cancelar");
        assertEquals("Ya no puedes Cancelar éste servicio", shadowOf(dialogo()).getMessage().toString());
        responder(DialogInterface.BUTTON_POSITIVE);
        assertFalse(seg.get().isFinishing());
        assertEquals("En Camino", read("ordenes/pendientes/" + id + "/estado"));
        // The refused cancel leaves the state unchanged and writes no cancellation record.
        assertNull(read("usuarios/" + uid + "/cancelaciones"));

        // From the list, the company's 10 minutes: a pickup in 5 minutes can't be cancelled...
        seg.pause().stop();
        mapa.restart().resume();
        // A pickup 5 minutes away with no driver falls inside the company's 10 minutes, so it
        // cannot be cancelled.
        orden("orden7", "GEN000007", 5, null);
        ActivityController<UbicacionConductor> deLaLista = desdeLaLista("orden7");
        deLaLista.get().findViewById(R.id.btnCancelar).performClick();
        assertEquals("Ya no puedes Cancelar éste servicio", shadowOf(dialogo()).getMessage().toString());
        responder(DialogInterface.BUTTON_POSITIVE);
        assertEquals("NoAsignado", read("ordenes/pendientes/orden7/estado"));
        // ...until the dispatcher moves the pickup three hours later. No driver has it: only the
        // company's passengers are told.
        orden("orden7", "GEN000007", 180, null);
        deLaLista.get().findViewById(R.id.btnCancelar).performClick();
        assertEquals("Confirmación", titulo());
        responder(DialogInterface.BUTTON_POSITIVE);
        assertTrue(deLaLista.get().isFinishing());
        assertNull(read("ordenes/pendientes/orden7"));
        assertEquals("Cancelado", read("ordenes/historial/orden7/estado"));
        // With no driver on the order, only one message is written under mensajes.
        assertEquals(1, ((Map<?, ?>) read("mensajes")).size());
    }

    @Test
    public void conductorCancelaYElPasajeroBuscaOtroOLoDeja() {
        ActivityController<UbicacionConductorDos> seg = seguimiento();
        write("ordenes/pendientes/" + id + "/estado", "CanceladoPorConductor");
        assertEquals("Conductor canceló servicio", texto(seg.get(), R.id.titulo));
        // The passenger is asked on coming back to the screen: "yes" looks for another driver.
        volver(seg);
        assertEquals("¡Lo sentimos!", titulo());
        responder(DialogInterface.BUTTON_POSITIVE);
        // Searching again resets both the order and the passenger's currentService to NoAsignado,
        // and reopens the waiting screen for the same id.
        assertEquals("NoAsignado", read("ordenes/pendientes/" + id + "/estado"));
        assertEquals("NoAsignado", read("usuarios/" + uid + "/currentService/estado"));
        ActivityController<EsperarConfirmacion> espera = abrir(seg, EsperarConfirmacion.class);
        assertEquals(id, espera.getIntent().getStringExtra("IDSERVICIO"));

        // Another driver takes it and cancels too: "no" closes the order.
        write("ordenes/pendientes/" + id + "/estado", "Asignado");
        seg = abrir(espera, UbicacionConductorDos.class);
        write("ordenes/pendientes/" + id + "/estado", "CanceladoPorConductor");
        volver(seg);
        // Saying no closes the order: it leaves ordenes/pendientes and goes to the history with a
        // timestamp for the driver's cancellation.
        responder(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(seg.get().isFinishing());
        assertNull(read("ordenes/pendientes/" + id));
        assertEquals("CanceladoPorConductor", read("ordenes/historial/" + id + "/estado"));
        assertNotNull(read("ordenes/historial/" + id + "/fechaEnCanceladoPorConductor"));
    }

    @Test
    public void servicioFinalizadoPideCalificarlo() {
        ActivityController<UbicacionConductorDos> seg = seguimiento();
        write("ordenes/pendientes/" + id + "/estado", "Finalizado");
        assertEquals("Has llegado a tu destino", texto(seg.get(), R.id.titulo));
        // The driver app closes the order into the history; the passenger comes back to the screen.
        write("ordenes/historial/" + id, read("ordenes/pendientes/" + id));
        write("ordenes/pendientes/" + id, null);
        volver(seg);
        assertEquals("Servicio Finalizado", titulo());
        responder(DialogInterface.BUTTON_POSITIVE);
        ActivityController<InformacionDelServicioDetallada> detalle = abrir(seg, InformacionDelServicioDetallada.class);
        assertEquals(id, detalle.getIntent().getStringExtra("id"));

        // From the list the prompt comes as the driver finishes; another order's change leaves the screen alone.
        detalle.pause().stop();
        mapa.restart().resume();
        orden("orden7", "GEN000007", 60, "conductor01");
        orden("orden8", "GEN000008", 90, "conductor01");
        ActivityController<UbicacionConductor> deLaLista = desdeLaLista("orden7");
        // A change to another order must leave this screen's title and state as they were.
        write("ordenes/pendientes/orden8/estado", "En Camino");
        assertEquals("Servicio GEN000007", texto(deLaLista.get(), R.id.titulo));
        assertEquals("Asignado", texto(deLaLista.get(), R.id.estado));
        write("ordenes/pendientes/orden7/estado", "Finalizado");
        assertEquals("Servicio Finalizado", titulo());
        assertTrue(shadowOf(dialogo()).getMessage().toString().startsWith("El servicio GEN000007 ha terminado"));
        responder(DialogInterface.BUTTON_POSITIVE);
        assertEquals("orden7", abrir(deLaLista, InformacionDelServicioDetallada.class).getIntent().getStringExtra("id"));
    }

    @Test
    public void listaDeServiciosActivosAbreCadaOrdenYSuDetalle() {
        orden("orden7", "GEN000007", 60, "conductor01");
        orden("orden8", "GEN000008", 90, null);
        ActivityController<ListaServicios> lista = lista();
        ListView filas = lista.get().findViewById(R.id.lista);
        assertEquals(2, filas.getAdapter().getCount());
        View fila = filas.getAdapter().getView(0, null, filas);
        assertEquals("Servicio GEN000007", texto(fila, R.id.numero));
        assertEquals("Bogotá - Medellín", texto(fila, R.id.ciudades));
        // An assigned order is shown in the list as "Confirmado".
        assertEquals("Confirmado", texto(fila, R.id.estado));
        // The driver picks the passenger up: the passenger is told.
        write("ordenes/pendientes/orden7/estado", "Transportando");
        // The list screen itself tells the passenger about the change of state.
        assertEquals("El servicio GEN000007 cambió de estado, se encuentra Transportando", shadowOf(dialogo()).getMessage().toString());

        // The order's detail shows its driver, its fare and its own messages, all in view; a message
        // alone is no change of state.
        mensaje("orden7", "Conductor asignado");
        write("ordenes/pendientes/orden7/tarifa", "$25.000");
        ActivityController<UbicacionConductor> seg = abrirOrden(lista, "orden7");
        pulsar(seg.get(), "Ver detalles");
        ActivityController<ConfirmarServicio> detalle = abrir(seg, ConfirmarServicio.class);
        assertEquals("orden7", detalle.getIntent().getStringExtra("IDSERVICIO"));
        assertEquals(View.VISIBLE, detalle.get().findViewById(R.id.panelConductor).getVisibility());
        assertEquals("Carlos Gómez | SXT482", texto(detalle.get(), R.id.chofer));
        assertEquals("$25.000", texto(detalle.get(), R.id.valor));
        ListView mensajes = detalle.get().findViewById(R.id.listaMensajes);
        // The list's height follows its content: it is positive with one message and must grow
        // when another arrives.
        int altoDeUno = mensajes.getLayoutParams().height;
        assertTrue(altoDeUno > 0);
        // Keeping the current dialog lets the assertSame below prove that new messages open no
        // state dialog.
        AlertDialog aviso = dialogo();
        mensaje("orden7", "Su conductor va en camino");
        // Messages on orden8 must not appear in orden7's detail, so the count stays at 2.
        mensaje("orden8", "Buscando conductor");
        mensaje("orden8", "Sin conductor aún");
        assertEquals(2, mensajes.getAdapter().getCount());
        assertEquals("Su conductor va en camino", texto(mensajes.getAdapter().getView(1, null, mensajes), R.id.mensaje));
        assertTrue(mensajes.getLayoutParams().height > altoDeUno);
        assertSame(aviso, dialogo());

        // Back on the list, the changes of state are still told.
        atras(detalle, seg);
        atras(seg, lista);
        write("ordenes/pendientes/orden8/estado", "Cancelado");
        // After going back through the detail and the tracking screen, the list still reports
        // changes of state on other orders.
        assertEquals("El servicio GEN000008 cambió de estado, se encuentra Cancelado", shadowOf(dialogo()).getMessage().toString());
    }

    /** A dispatcher writes a message on an order. */
    private static void mensaje(String idOrden, String texto) {
        Map<String, Object> m = new HashMap<>();
        m.put("hora", "8:00 AM");
        m.put("texto", texto);
        // push creates a new unique key, so each call adds a message instead of replacing one.
        db("ordenes/pendientes/" + idOrden + "/mensajes").push().setValue(m);
        idle();
    }
}
