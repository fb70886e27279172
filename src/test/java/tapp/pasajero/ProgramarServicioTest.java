/*
 * Runs one scheduled request end to end for a company passenger. The scheduling screen rejects a
 * time inside the company's response window and accepts a later one. The confirmation screen,
 * opened with "CURRENT", then creates the pending order with the company's numbering and returns
 * to the map. The same screen, opened with the real order id, shows that order's messages.
 * elegirFechaYHora and boton find controls by their visible text, so they depend on the button
 * labels shown on screen.
 */
package tapp.pasajero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import tapp.pasajero.home.NewHomeNav;
import tapp.pasajero.servicio.ConfirmarServicio;
import tapp.pasajero.servicio.ProgramarServicio;

/**
 * Scheduling from the map: ProgramarServicio keeps the company's response hours, ConfirmarServicio
 * ("CURRENT") creates the order, and the order opened by its id shows its messages.
 */
public class ProgramarServicioTest extends AppTest {

    @Test
    public void programarRespetaHorasDeRespuestaYCreaLaOrden() {
        // A category B passenger of "andina", whose company answers 2 hours ahead.
        write("listados/opcionesGenerales/registroInmediato", false);
        String uid = signInPassenger("eva@andina.co");
        // Links the passenger to the "andina" client record, whose consecutivoOrden counter
        // numbers the new order below.
        write("usuarios/" + uid + "/idCliente", "andina");
        write("usuarios/" + uid + "/estado", "aprobado");
        write("usuarios/" + uid + "/categoria", "B");
        guardarViaje(uid);

        // Location permission is granted before Splash starts, so the map can read the device
        // location from its first launch.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
        ActivityController<NewHomeNav> mapa = abrir(splash, NewHomeNav.class);
        mapa.get().findViewById(R.id.programar).performClick();
        ActivityController<ProgramarServicio> programar = abrir(mapa, ProgramarServicio.class);

        Calendar enUnaHora = Calendar.getInstance();
        enUnaHora.add(Calendar.HOUR_OF_DAY, 1);
        // One hour ahead is inside the company's two-hour window, so Aceptar must show a refusal
        // and start nothing.
        elegirFechaYHora(programar.get(), enUnaHora);
        boton(programar.get(), "Aceptar").performClick();
        assertEquals("Lo sentimos", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(shadowOf(programar.get()).getNextStartedActivity());

        Calendar enTresHoras = Calendar.getInstance();
        enTresHoras.add(Calendar.HOUR_OF_DAY, 3);
        elegirFechaYHora(programar.get(), enTresHoras);
        // Read back as the screen formatted them, so the same strings can be compared with the
        // confirmation text and with the stored order.
        String fecha = texto(programar.get(), R.id.fecha);
        String hora = texto(programar.get(), R.id.hora);
        boton(programar.get(), "Aceptar").performClick();
        ActivityController<ConfirmarServicio> confirmar = abrir(programar, ConfirmarServicio.class);
        assertEquals("CURRENT", confirmar.getIntent().getStringExtra("IDSERVICIO"));
        assertEquals("Recoger " + fecha + " " + hora, texto(confirmar.get(), R.id.fecha));

        confirmar.get().findViewById(R.id.btnContinuar).performClick();
        idle();
        assertEquals("Solicitud recibida", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        Map<?, ?> pendientes = (Map<?, ?>) read("ordenes/pendientes");
        // Exactly one pending order is expected, so its key is this request's id.
        assertEquals(1, pendientes.size());
        String id = pendientes.keySet().iterator().next().toString();
        Map<?, ?> orden = (Map<?, ?>) pendientes.get(id);
        // The order number and the client counter agree: after creation the counter holds 501 and
        // the number ends in 000501.
        assertEquals("AND000501", orden.get("consecutivoOrden"));
        assertEquals(501L, read("clientes/andina/consecutivoOrden"));
        assertEquals("SinConfirmar", orden.get("estado"));
        assertEquals(false, orden.get("servicioInmediato"));
        assertEquals(fecha, orden.get("fechaEnOrigen"));
        assertEquals(hora, orden.get("horaEnOrigen"));
        // A scheduled request is not immediate and leaves no currentService on the passenger,
        // unlike a taxi asked for now.
        assertNull(read("usuarios/" + uid + "/currentService"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Accepting the dialog sends the passenger back to the map and closes the confirmation
        // screen.
        assertEquals(NewHomeNav.class.getName(), shadowOf(confirmar.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(confirmar.get().isFinishing());

        // The coordinator confirms it with a message; the order opened by its id shows it.
        Map<String, Object> mensaje = new HashMap<>();
        mensaje.put("hora", "8:00 AM");
        mensaje.put("texto", "Servicio confirmado por su empresa");
        write("ordenes/pendientes/" + id + "/mensajes/m1", mensaje);
        // Opened with a real id instead of "CURRENT", ConfirmarServicio shows the existing order,
        // and its continue button is hidden.
        Intent verOrden = new Intent().putExtra("IDSERVICIO", id);
        Activity detalle = Robolectric.buildActivity(ConfirmarServicio.class, verOrden).setup().get();
        idle();
        assertEquals("Servicio AND000501", texto(detalle, R.id.titulo));
        ListView mensajes = detalle.findViewById(R.id.listaMensajes);
        assertEquals(1, mensajes.getAdapter().getCount());
        View fila = mensajes.getAdapter().getView(0, null, mensajes);
        assertEquals("Servicio confirmado por su empresa", texto(fila, R.id.mensaje));
        assertEquals(View.GONE, detalle.findViewById(R.id.btnContinuar).getVisibility());
    }

    /** Picks the day and the hour of cuando in the screen's date and time dialogs. */
    private static void elegirFechaYHora(Activity programar, Calendar cuando) {
        boton(programar, "Fecha").performClick();
        // The latest dialog must be the date picker that the Fecha button opened; the cast fails
        // otherwise.
        DatePickerDialog dia = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH and DatePicker both count months from 0, so the value passes through
        // unchanged.
        dia.updateDate(cuando.get(Calendar.YEAR), cuando.get(Calendar.MONTH), cuando.get(Calendar.DAY_OF_MONTH));
        dia.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The date is set before the hour because adding hours can move the time into the next
        // day.
        boton(programar, "Hora").performClick();
        TimePickerDialog hora = (TimePickerDialog) ShadowDialog.getLatestDialog();
        hora.updateTime(cuando.get(Calendar.HOUR_OF_DAY), cuando.get(Calendar.MINUTE));
        hora.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static View boton(Activity activity, String texto) {
        ArrayList<View> vistas = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains the string, ignoring case, so
        // other views can match too.
        activity.getWindow().getDecorView().findViewsWithText(vistas, texto, View.FIND_VIEWS_WITH_TEXT);
        for (View v : vistas) {
            // Only buttons are accepted, and the first button found is returned.
            if (v instanceof android.widget.Button) {
                return v;
            }
        }
        // Fails the test when no button carries the label.
        throw new AssertionError("Sin botón " + texto);
    }

}
