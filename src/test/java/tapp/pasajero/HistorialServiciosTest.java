/*
 * Drives the passenger's history screens against the seeded backend. @Before signs a passenger in
 * and writes twelve finished orders under ordenes/historial. MiHistorial's two entries, last ten
 * or a typed month, list those orders through HistorialUltimosServicios. Rows are read by building
 * each adapter view and tapped through the ListView shadow, and the detail screen a tap starts is
 * checked by its id extra. Other tests open a list on an empty history and wait for a late order,
 * stop the model's listeners and check that no more loads arrive, and rate a finished service and
 * then open its stops.
 */
package tapp.pasajero;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Comandos.ComandoOrdenesPasajeroUltimosDiez;
import tapp.pasajero.menu.MiHistorial;

/**
 * The passenger's finished services: the history list (last ten or one month) opened from
 * MiHistorial, a service's detail where it is rated, and its stops (Rutas).
 */
public class HistorialServiciosTest extends AppTest {

    private String uid;

    @Before
    public void historial() {
        uid = signInPassenger("ana@correo.com");
        // Every order shares one timestamp, so the timestamp can't order them; by fechaEnOrigen,
        // newest first, they run ordX 15/03/2024, ordW 20/02/2024, ordY 10/02/2024, ordZ
        // 05/01/2024, then the June 2023 ones.
        finalizado("ordX", "GEN000003", "15/03/2024", "Bogotá-Bogotá");
        finalizado("ordY", "GEN000002", "10/02/2024", "Bogotá-Bogotá");
        finalizado("ordZ", "GEN000001", "05/01/2024", "Bogotá-Chía-Bogotá");
        finalizado("ordW", "GEN000004", "20/02/2024", "Bogotá-Bogotá");
        // Eight older orders, ordV1 to ordV8, numbered GEN000901 to GEN000908 and dated 01/06/2023
        // to 08/06/2023, bring the total to twelve, so a list capped at ten has to leave some out.
        for (int i = 1; i <= 8; i++) {
            finalizado("ordV" + i, "GEN00090" + i, "0" + i + "/06/2023", "Bogotá-Bogotá");
        }
    }

    /** A finished order as the backend keeps it in ordenes/historial. */
    private void finalizado(String id, String numero, String fecha, String ruta) {
        Map<String, Object> o = new HashMap<>();
        o.put("consecutivoOrden", numero);
        o.put("estado", "Finalizado");
        o.put("origen", "Bogotá");
        o.put("destino", "Bogotá");
        o.put("direccionOrigen", "Carrera 7 #11-10");
        o.put("direccionDestino", "Calle 72 #10-34");
        o.put("fechaEnOrigen", fecha);
        o.put("horaEnOrigen", "8:30 AM");
        o.put("horaGeneracion", "8:00 AM");
        o.put("idCliente", "general");
        o.put("ruta", ruta);
        // solicitadoPor and the pasajeros key both use the field uid, so finalizado has to run
        // after @Before has set it; a test that writes an order later relies on the same value.
        o.put("solicitadoPor", uid);
        o.put("timestamp", 1700000000000L);
        o.put("conductor", "conductor01");
        o.put("tarifa", "$25.000");
        Map<String, Object> pasajeros = new HashMap<>();
        pasajeros.put(uid, "empresarial");
        o.put("pasajeros", pasajeros);
        write("ordenes/historial/" + id, o);
    }

    private static String numero(ListView lista, int fila) {
        // Asks the adapter for the row with a null convertView, so a fresh row is inflated and
        // bound even if the ListView never laid it out.
        View v = lista.getAdapter().getView(fila, null, lista);
        return ((TextView) v.findViewById(R.id.numero)).getText().toString();
    }

    /** Taps a row and returns the id of the service the detail screen is opened for. */
    private static String abrirFila(HistorialUltimosServicios historial, int fila) {
        ListView lista = historial.findViewById(R.id.lv);
        // Clicks through the shadow so that the list's item-click listener runs for that position.
        shadowOf(lista).performItemClick(fila);
        // getNextStartedActivity takes the intent off the shadow's queue, so each call sees only
        // the start that this tap caused.
        Intent i = shadowOf(historial).getNextStartedActivity();
        assertEquals(InformacionDelServicioDetallada.class.getName(), i.getComponent().getClassName());
        return i.getStringExtra("id");
    }

    @Test
    public void ultimosDiezYUnMesAbrenCadaUnoSuServicio() {
        // A driver no longer in either list of drivers.
        write("ordenes/historial/ordV1/conductor", "retirado01");
        ActivityController<MiHistorial> menu = Robolectric.buildActivity(MiHistorial.class).setup();

        menu.get().findViewById(R.id.linear10).performClick();
        HistorialUltimosServicios diez = abrir(menu, HistorialUltimosServicios.class).get();
        ListView lista = diez.findViewById(R.id.lv);
        // Twelve orders exist and only ten rows show; ordX, ordY and ordZ at rows 0, 2 and 3 match
        // newest-first order by the seeded dates, with ordW at row 1.
        assertEquals(10, lista.getAdapter().getCount());
        assertEquals("Servicio GEN000003", numero(lista, 0));
        assertEquals("Servicio GEN000001", numero(lista, 3));
        assertEquals("ordY", abrirFila(diez, 2));

        // Restarting brings MiHistorial back to the front after the first list was opened from it,
        // so its date field and search button can be used again.
        menu.restart().resume();
        ((TextView) menu.get().findViewById(R.id.fechaHistorial)).setText("02/2024");
        // The month is typed as MM/yyyy; February 2024 holds ordW (20/02) and ordY (10/02), newest
        // first, so ordY is row 1 and the header reads Febrero de 2024.
        menu.get().findViewById(R.id.btnBuscar).performClick();
        HistorialUltimosServicios mes = abrir(menu, HistorialUltimosServicios.class).get();
        assertEquals("Febrero de 2024", texto(mes, R.id.fecha_historico));
        lista = mes.findViewById(R.id.lv);
        assertEquals(2, lista.getAdapter().getCount());
        assertEquals("Servicio GEN000004", numero(lista, 0));
        assertEquals("ordY", abrirFila(mes, 1));
    }

    @Test
    public void avisoSinDatosSeVaCuandoElHistorialLlegaTarde() throws Exception {
        // Deleting the whole history node before the screen opens is what makes the empty notice
        // show first.
        write("ordenes/historial", null);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), HistorialUltimosServicios.class);
        // Starts the list directly with the extras for the last-ten filter and an empty date.
        i.putExtra("FILTRO", "DIEZ");
        i.putExtra("FECHA", "");
        HistorialUltimosServicios diez = Robolectric.buildActivity(HistorialUltimosServicios.class, i).setup().get();
        assertEquals(View.VISIBLE, visibilidadTras(diez.findViewById(R.id.sindatos), View.VISIBLE));

        // Written after the screen is up, so the row can only come from a live listener and not
        // from the first load; the notice hides and one row shows.
        finalizado("ordX", "GEN000003", "15/03/2024", "Bogotá-Bogotá");
        assertEquals(View.GONE, visibilidadTras(diez.findViewById(R.id.sindatos), View.GONE));
        assertEquals(1, ((ListView) diez.findViewById(R.id.lv)).getAdapter().getCount());
    }

    /** The screen's timers are real threads: waits up to five seconds for the view to take that visibility. */
    private static int visibilidadTras(View vista, int esperada) throws InterruptedException {
        // 100 rounds of 50 ms give the five seconds; the loop stops as soon as the view matches,
        // and idle() runs after each sleep.
        for (int i = 0; i < 100 && vista.getVisibility() != esperada; i++) {
            Thread.sleep(50);
            idle();
        }
        // Returns the visibility actually seen, so on timeout the caller's assertEquals reports
        // the value the view was left in.
        return vista.getVisibility();
    }

    @Test
    public void laCargaDelHistorialParaConLosListenersDeLasPantallas() {
        // An array so that the anonymous listener can count into a value captured from the test
        // method.
        final int[] cargas = new int[1];
        new ComandoOrdenesPasajeroUltimosDiez(new ComandoOrdenesPasajeroUltimosDiez.OnOrdenesPasajeroHistorialChangeListener() {
            @Override
            public void cargoUnaOrdenesPasajeroHistorial() {
                cargas[0]++;
            }

            @Override
            public void cargoHisTorialP() {
            }
        }).getTodasLasOrdenesPasajeroHistorial();
        // Lets the first load finish; the number of calls so far becomes the baseline.
        idle();
        int hechas = cargas[0];
        // After pararListeners, a new order in the history must not reach the listener, so the
        // count stays at the baseline.
        Modelo.getInstance().pararListeners();
        finalizado("ordN", "GEN000005", "01/04/2024", "Bogotá-Bogotá");
        assertEquals(hechas, cargas[0]);
    }

    @Test
    public void calificarUnServicioFinalizadoYVerSusParadas() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), InformacionDelServicioDetallada.class);
        i.putExtra("id", "ordZ");
        // ordZ is the order whose route has a stop in Chía.
        InformacionDelServicioDetallada detalle = Robolectric.buildActivity(InformacionDelServicioDetallada.class, i).setup().get();
        idle();
        assertEquals("Servicio GEN000001", texto(detalle, R.id.titulo));
        assertEquals("Estado: Finalizado", texto(detalle, R.id.estado));
        assertEquals("Conductor: Carlos Gómez", texto(detalle, R.id.conductor));
        assertEquals("Tarifa: $25.000", texto(detalle, R.id.tarifa));

        ((RatingBar) detalle.findViewById(R.id.estrellas)).setRating(4);
        ((EditText) detalle.findViewById(R.id.observacion)).setText("Muy amable");
        detalle.findViewById(R.id.btnCalificar).performClick();
        idle();
        // The rating is stored under a key the app generates, so the test checks there is exactly
        // one child and reads it through values() rather than by key.
        Map<?, ?> calificaciones = (Map<?, ?>) read("ordenes/historial/ordZ/calificacion");
        assertEquals(1, calificaciones.size());
        Map<?, ?> calificacion = (Map<?, ?>) calificaciones.values().iterator().next();
        assertEquals(4f, ((Number) calificacion.get("valor")).floatValue(), 0f);
        assertEquals("Muy amable", calificacion.get("observacion"));
        assertEquals(uid, calificacion.get("pasajero"));
        // Rating hides the button at once on the same screen.
        assertEquals(View.GONE, detalle.findViewById(R.id.btnCalificar).getVisibility());

        // Opened again, the service shows its rating and can't be rated a second time.
        ActivityController<InformacionDelServicioDetallada> otra = Robolectric.buildActivity(InformacionDelServicioDetallada.class, i).setup();
        // A second instance built from the same intent loads the stored rating back into the bar
        // and the text field.
        idle();
        assertEquals(4f, ((RatingBar) otra.get().findViewById(R.id.estrellas)).getRating(), 0f);
        assertEquals("Muy amable", texto(otra.get(), R.id.observacion));
        assertEquals(View.GONE, otra.get().findViewById(R.id.btnCalificar).getVisibility());

        otra.get().findViewById(R.id.btnRutas).performClick();
        Rutas rutas = abrir(otra, Rutas.class).get();
        ListView paradas = rutas.findViewById(R.id.lista_rutas);
        // The route Bogotá-Chía-Bogotá becomes three stops, with Chía in the middle.
        assertEquals(3, paradas.getAdapter().getCount());
        assertEquals("Chía", paradas.getAdapter().getItem(1));

        // atras is called as a click handler with no view; going back from the stops starts the
        // detail screen again, carrying the same id.
        rutas.atras(null);
        Intent vuelta = shadowOf(rutas).getNextStartedActivity();
        assertEquals(InformacionDelServicioDetallada.class.getName(), vuelta.getComponent().getClassName());
        assertEquals("ordZ", vuelta.getStringExtra("id"));
    }
}
