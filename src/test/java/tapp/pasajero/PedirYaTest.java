/*
 * Drives the passenger app under Robolectric from Splash to the map and on to the waiting screen,
 * then checks what the screens write to the database and which dialogs they show. Each test starts
 * from abrirMapa: it signs a passenger in, approves them with category A, stores a trip and a
 * device location, and then opens the map. pedirYa taps the request button and returns the waiting
 * screen's controller. Tests read the new order's id from the Modelo singleton's currentService
 * right after pedirYa, so later reads of ordenes/pendientes and ordenes/historial can use it. The
 * dialog helpers look only at the latest AlertDialog, so each check has to come right after the
 * action that shows it.
 */
package tapp.pasajero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Map;

import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.auto.EsperarConfirmacion;
import tapp.pasajero.home.NewHomeNav;

/**
 * Asking for a taxi now from the map (Servicios in NewHomeNav, reached from Splash) and waiting
 * for a driver in EsperarConfirmacion: the search cancelled, with or without a sanction, or left
 * unanswered. A driver taking the order is followed in SeguimientoTest.
 */
public class PedirYaTest extends AppTest {

    /**
     * Set again before every test by abrirMapa, and used to build the passenger's database paths.
     */
    private String uid;
    private ActivityController<NewHomeNav> mapa;

    @Before
    public void abrirMapa() {
        uid = signInPassenger("ana@correo.com");
        write("usuarios/" + uid + "/estado", "aprobado");
        write("usuarios/" + uid + "/categoria", "A");
        guardarViaje(uid);
        ubicarDispositivo(4.5981, -74.0758);
        // The map is reached by way of Splash rather than built directly, so the app's own
        // start-up routing is part of every test.
        mapa = abrir(Robolectric.buildActivity(Splash.class).setup(), NewHomeNav.class);
    }

    /** Taps "pide ya" on the map and lands on the waiting screen. */
    private ActivityController<EsperarConfirmacion> pedirYa() {
        mapa.get().findViewById(R.id.pideYa).performClick();
        // Runs the work the click queued before the next screen is looked for.
        idle();
        ActivityController<EsperarConfirmacion> espera = abrir(mapa, EsperarConfirmacion.class);
        // "CURRENT" is what the map passes for a new request; SeguimientoTest shows the waiting
        // screen getting a real order id when it is reopened for an existing order.
        assertEquals("CURRENT", espera.getIntent().getStringExtra("IDSERVICIO"));
        return espera;
    }

    /**
     * Robolectric records the last AlertDialog shown, so this returns whichever dialog appeared
     * most recently, not one tied to a given screen.
     */
    private static AlertDialog dialogo() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Two taps are needed: the cancel button only opens a confirmation, and its positive button is
     * what cancels the search.
     */
    private static void cancelarBusqueda(ActivityController<EsperarConfirmacion> espera) {
        espera.get().findViewById(R.id.btnCancelar).performClick();
        dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void escribirDestino(String direccion) {
        EditText destino = mapa.get().findViewById(R.id.dirdestino);
        destino.setText(direccion);
        // Sending IME_ACTION_DONE runs the field's editor-action handling, the same path as the
        // keyboard's done key, which is where the typed address is taken up.
        destino.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    @Test
    public void destinoQueNoSeUbicaNoPideElServicio() {
        // A street of Cali typed over the trip's destination in Bogotá: it can't be located.
        escribirDestino("Avenida Sexta #13N-50");
        mapa.get().findViewById(R.id.pideYa).performClick();
        idle();
        assertEquals("Geolocalización Invalida", shadowOf(dialogo()).getTitle().toString());
        // Nothing was started and no order was written, so the bad address alone blocked the
        // request.
        assertNull(shadowOf(mapa.get()).getNextStartedActivity());
        assertNull(read("ordenes/pendientes"));

        // A locatable destination then lets the same request go through, which shows that the
        // address was the only obstacle.
        escribirDestino("Calle 72 #10-34");
        pedirYa();
    }

    @Test
    public void cancelarBusquedaSinSancionLaPasaAlHistorial() {
        // Sanctions are turned off in the general options, so this cancellation must leave no
        // record under the passenger's cancelaciones.
        write("listados/opcionesGenerales/aplicarSancionAPasajero", false);
        ActivityController<EsperarConfirmacion> espera = pedirYa();
        // Read right after the request, while this order is the model's current one.
        String id = Modelo.getInstance().currentService.id;

        cancelarBusqueda(espera);

        assertTrue(espera.get().isFinishing());
        assertNull(read("ordenes/pendientes/" + id));
        assertNull(read("usuarios/" + uid + "/cancelaciones"));

        // The order, which no driver took, is listed in the home's history and opens its detail.
        String numero = "Servicio " + read("ordenes/historial/" + id + "/consecutivoOrden");
        atras(espera, mapa);
        assertEquals("0", texto(mapa.get(), R.id.numeroNoti));
        mapa.get().findViewById(R.id.btnHistorial).performClick();
        idle();
        mapa.get().findViewById(R.id.linear10).performClick();
        HistorialUltimosServicios historial = abrir(mapa, HistorialUltimosServicios.class).get();
        ListView filas = historial.findViewById(R.id.lv);
        assertEquals(1, filas.getAdapter().getCount());
        // A null convertView makes the adapter build the row from scratch, which is enough to read
        // its text.
        View fila = filas.getAdapter().getView(0, null, filas);
        assertEquals(numero, ((TextView) fila.findViewById(R.id.numero)).getText().toString());
        shadowOf(filas).performItemClick(0);
        // Robolectric records the started intent but does not launch it, so the detail screen is
        // built by hand from that same intent.
        Intent alDetalle = shadowOf(historial).getNextStartedActivity();
        assertEquals(id, alDetalle.getStringExtra("id"));
        InformacionDelServicioDetallada detalle = Robolectric.buildActivity(InformacionDelServicioDetallada.class, alDetalle).setup().get();
        idle();
        assertEquals(numero, texto(detalle, R.id.titulo));
    }

    @Test
    public void cancelarBusquedaConSancionBloqueaElSiguientePedido() {
        // Sanctions are on in the company's options: the 2nd search cancelled gives the minimum one.
        write("usuarios/" + uid + "/cancelaciones/cantidadDeBusquedasCanceladas", 1);
        ActivityController<EsperarConfirmacion> espera = pedirYa();
        String id = Modelo.getInstance().currentService.id;

        cancelarBusqueda(espera);

        assertEquals("CanceladoPorUsuario", read("ordenes/historial/" + id + "/estado"));
        // The count comes back as a Long, hence 2L: 1 stored before, plus this cancellation.
        assertEquals(2L, read("usuarios/" + uid + "/cancelaciones/cantidadDeBusquedasCanceladas"));
        assertEquals(true, read("usuarios/" + uid + "/cancelaciones/sancionMinimaPorCancelarEnBusqueda"));
        Map<?, ?> historial = (Map<?, ?>) read("usuarios/" + uid + "/cancelaciones/historial");
        // A single cancellation is expected, so the first value of the history map is the one
        // written here.
        Map<?, ?> cancelacion = (Map<?, ?>) historial.values().iterator().next();
        assertEquals("BusquedaConductor", cancelacion.get("canceladoEn"));
        assertEquals(true, cancelacion.get("aplicaSancion"));
        assertEquals(id, cancelacion.get("idServicio"));

        // Back on the map, the next request is refused while the sanction lasts.
        atras(espera, mapa);
        mapa.get().findViewById(R.id.pideYa).performClick();
        idle();
        assertEquals("Lo sentimos", shadowOf(dialogo()).getTitle().toString());
        assertTrue(shadowOf(dialogo()).getMessage().toString().contains("30 minutos"));
        assertNull(shadowOf(mapa.get()).getNextStartedActivity());
    }

    @Test
    public void sinConductorEnElTiempoDeRespuestaQuedaNoAtendido() {
        ActivityController<EsperarConfirmacion> espera = pedirYa();
        String id = Modelo.getInstance().currentService.id;
        assertEquals("NoAsignado", read("ordenes/pendientes/" + id + "/estado"));
        assertEquals("Carrera 7 #11-10", texto(espera.get(), R.id.direccion));
        assertEquals("Servicio " + read("ordenes/pendientes/" + id + "/consecutivoOrden"), texto(espera.get(), R.id.numero));
        // The response time is kept in the params as a string of minutes and is parsed here, so
        // the test follows whatever value the params hold.
        Duration respuesta = Duration.ofMinutes(Integer.parseInt(Modelo.getInstance().params.tiempoRespuestaMinutos));

        // One second short of the limit the order must still be unassigned, which shows the
        // timeout does not fire early.
        shadowOf(Looper.getMainLooper()).idleFor(respuesta.minusSeconds(1));
        assertEquals("NoAsignado", read("ordenes/pendientes/" + id + "/estado"));

        // The final second reaches the limit, and then the order is marked NoAtendido and the
        // dialog appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        idle();
        assertEquals("NoAtendido", read("ordenes/pendientes/" + id + "/estado"));
        assertEquals("Lo sentimos", shadowOf(dialogo()).getTitle().toString());
        dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(espera.get().isFinishing());
    }
}
