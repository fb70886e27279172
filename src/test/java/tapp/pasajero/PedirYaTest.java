package tapp.pasajero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.auto.EsperarConfirmacion;
import tapp.pasajero.auto.UbicacionConductorDos;
import tapp.pasajero.home.NewHomeNav;
import tapp.pasajero.servicio.UbicacionConductor;
import tapp.pasajero.servicio.listados.ListaServicios;

/**
 * Asking for a taxi now from the map (Servicios in NewHomeNav, reached from Splash) and waiting
 * for a driver in EsperarConfirmacion; the active services list opened from the map's clock.
 */
public class PedirYaTest extends AppTest {

    private String uid;
    private ActivityController<NewHomeNav> mapa;

    @Before
    public void abrirMapa() {
        uid = signInPassenger("ana@correo.com");
        write("usuarios/" + uid + "/estado", "aprobado");
        write("usuarios/" + uid + "/categoria", "A");
        guardarViaje(uid);
        ubicarDispositivo(4.5981, -74.0758);

        Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
        idle();
        Intent home = shadowOf(splash).getNextStartedActivity();
        assertEquals(NewHomeNav.class.getName(), home.getComponent().getClassName());
        mapa = Robolectric.buildActivity(NewHomeNav.class, home).setup();
        idle();
    }

    /** Taps "pide ya" on the map and lands on the waiting screen. */
    private ActivityController<EsperarConfirmacion> pedirYa() {
        mapa.get().findViewById(R.id.pideYa).performClick();
        idle();
        ActivityController<EsperarConfirmacion> espera = abrir(mapa, EsperarConfirmacion.class);
        assertEquals("CURRENT", espera.getIntent().getStringExtra("IDSERVICIO"));
        return espera;
    }

    private static AlertDialog dialogo() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void cancelarBusqueda(ActivityController<EsperarConfirmacion> espera) {
        espera.get().findViewById(R.id.btnCancelar).performClick();
        dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void pedirYaEsperaYConductorAsignadoAbreSeguimiento() {
        ActivityController<EsperarConfirmacion> espera = pedirYa();
        String id = Modelo.getInstance().currentService.id;
        assertEquals("NoAsignado", read("ordenes/pendientes/" + id + "/estado"));
        assertEquals("Carrera 7 #11-10", texto(espera.get(), R.id.direccion));
        assertEquals("Servicio " + read("ordenes/pendientes/" + id + "/consecutivoOrden"), texto(espera.get(), R.id.numero));

        // A dispatcher gives the order to a driver.
        Map<String, Object> asignacion = new HashMap<>();
        asignacion.put("estado", "Asignado");
        asignacion.put("conductor", "conductor01");
        asignacion.put("matricula", "SXT482");
        db("ordenes/pendientes/" + id).updateChildren(asignacion);
        idle();

        assertTrue(espera.get().isFinishing());
        ActivityController<UbicacionConductorDos> seguimiento = abrir(espera, UbicacionConductorDos.class);
        assertEquals(id, seguimiento.getIntent().getStringExtra("IDSERVICIO"));
        assertEquals("Asignado", texto(seguimiento.get(), R.id.titulo));
    }

    @Test
    public void cancelarBusquedaSinSancionLaPasaAlHistorial() {
        write("listados/opcionesGenerales/aplicarSancionAPasajero", false);
        ActivityController<EsperarConfirmacion> espera = pedirYa();
        String id = Modelo.getInstance().currentService.id;

        cancelarBusqueda(espera);

        assertTrue(espera.get().isFinishing());
        assertNull(read("ordenes/pendientes/" + id));
        assertNull(read("usuarios/" + uid + "/cancelaciones"));
    }

    @Test
    public void cancelarBusquedaConSancionBloqueaElSiguientePedido() {
        // Sanctions are on in the company's options: the 2nd search cancelled gives the minimum one.
        write("usuarios/" + uid + "/cancelaciones/cantidadDeBusquedasCanceladas", 1);
        ActivityController<EsperarConfirmacion> espera = pedirYa();
        String id = Modelo.getInstance().currentService.id;

        cancelarBusqueda(espera);

        assertEquals("CanceladoPorUsuario", read("ordenes/historial/" + id + "/estado"));
        assertEquals(2L, read("usuarios/" + uid + "/cancelaciones/cantidadDeBusquedasCanceladas"));
        assertEquals(true, read("usuarios/" + uid + "/cancelaciones/sancionMinimaPorCancelarEnBusqueda"));
        Map<?, ?> historial = (Map<?, ?>) read("usuarios/" + uid + "/cancelaciones/historial");
        Map<?, ?> cancelacion = (Map<?, ?>) historial.values().iterator().next();
        assertEquals("BusquedaConductor", cancelacion.get("canceladoEn"));
        assertEquals(true, cancelacion.get("aplicaSancion"));
        assertEquals(id, cancelacion.get("idServicio"));

        // Back on the map, the next request is refused while the sanction lasts.
        espera.pause();
        mapa.restart().resume();
        espera.stop().destroy();
        idle();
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
        Duration respuesta = Duration.ofMinutes(Integer.parseInt(Modelo.getInstance().params.tiempoRespuestaMinutos));

        shadowOf(Looper.getMainLooper()).idleFor(respuesta.minusSeconds(1));
        assertEquals("NoAsignado", read("ordenes/pendientes/" + id + "/estado"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        idle();
        assertEquals("NoAtendido", read("ordenes/pendientes/" + id + "/estado"));
        assertEquals("Lo sentimos", shadowOf(dialogo()).getTitle().toString());
        dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(espera.get().isFinishing());
    }

    @Test
    public void listaDeServiciosActivosAbreElSeguimiento() {
        // An order a dispatcher already gave to a driver.
        Map<String, Object> orden = new HashMap<>();
        orden.put("consecutivoOrden", "GEN000007");
        orden.put("origen", "Bogotá");
        orden.put("destino", "Medellín");
        orden.put("direccionOrigen", "Calle 19 #4-20");
        orden.put("direccionDestino", "Calle 10 #43D-30");
        orden.put("fechaEnOrigen", "20/05/2030");
        orden.put("horaEnOrigen", "9:00 AM");
        orden.put("estado", "Asignado");
        orden.put("conductor", "conductor01");
        orden.put("ubicacionOrigen", coordenadas(4.6047, -74.0696));
        Map<String, Object> pasajeros = new HashMap<>();
        pasajeros.put(uid, "empresarial");
        orden.put("pasajeros", pasajeros);
        write("ordenes/pendientes/orden7", orden);

        mapa.get().findViewById(R.id.btnreloj).performClick();
        ActivityController<ListaServicios> lista = abrir(mapa, ListaServicios.class);
        ListView filas = lista.get().findViewById(R.id.lista);
        assertEquals(1, filas.getAdapter().getCount());
        View fila = filas.getAdapter().getView(0, null, filas);
        assertEquals("Servicio GEN000007", ((TextView) fila.findViewById(R.id.numero)).getText().toString());
        assertEquals("Bogotá - Medellín", ((TextView) fila.findViewById(R.id.ciudades)).getText().toString());
        assertEquals("20/05/2030 9:00 AM", ((TextView) fila.findViewById(R.id.fecha)).getText().toString());
        assertEquals("Confirmado", ((TextView) fila.findViewById(R.id.estado)).getText().toString());

        // The driver sets off: the passenger is told.
        write("ordenes/pendientes/orden7/estado", "En Camino");
        assertEquals("Estado de servicio", shadowOf(dialogo()).getTitle().toString());
        assertEquals("El servicio GEN000007 cambió de estado, se encuentra En camino", shadowOf(dialogo()).getMessage().toString());

        shadowOf(filas).performItemClick(0);
        ActivityController<UbicacionConductor> seguimiento = abrir(lista, UbicacionConductor.class);
        assertEquals("orden7", seguimiento.getIntent().getStringExtra("IDSERVICIO"));
        assertEquals("Servicio GEN000007", texto(seguimiento.get(), R.id.titulo));
    }
}
