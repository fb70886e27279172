package tapp.pasajero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import tapp.pasajero.Clases.Empresa;
import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Clases.Servicio;
import tapp.pasajero.Comandos.CmdCancel;
import tapp.pasajero.servicio.ConfirmarServicio;
import tapp.pasajero.servicio.ProgramarServicio;

/** The date rules that sanctions, scheduling and history rest on. */
public class FechasTest extends AppTest {

    private final Object[] sancion = new Object[1];

    private boolean sancionado() {
        sancion[0] = null;
        CmdCancel.estoySancionado(new CmdCancel.OnSancion() {
            @Override
            public void tengoSancion(boolean tengo, String mensaje) {
                sancion[0] = tengo;
            }
        });
        idle();
        return (Boolean) sancion[0];
    }

    /** A stamp as CmdCancel stores it (Utility.getFechaHora), minutos ago. */
    private static String hace(int minutos) {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.US)
                .format(new Date(System.currentTimeMillis() - minutos * 60000L));
    }

    @Test
    public void laSancionMaximaDuraUnDia() {
        String c = "usuarios/" + signInPassenger("sancion1@correo.co") + "/cancelaciones/";
        CmdCancel.addCancelacionToHistorico("orden1", "BusquedaConductor", true);
        CmdCancel.setSancion("sancionMaximaPorCancelarEnBusqueda", true);
        idle();
        assertTrue(sancionado());

        write(c + "fechaSancionadoPorCancelarEnBusqueda", hace(24 * 60 - 2));
        assertTrue(sancionado());

        write(c + "fechaSancionadoPorCancelarEnBusqueda", hace(24 * 60 + 2));
        assertFalse(sancionado());
        assertEquals(false, read(c + "sancionMaximaPorCancelarEnBusqueda"));
        assertNull(read(c + "fechaSancionadoPorCancelarEnBusqueda"));
    }

    @Test
    public void laSancionMinimaDuraLosMinutosDeParams() {
        String c = "usuarios/" + signInPassenger("sancion2@correo.co") + "/cancelaciones/";
        Modelo.getInstance().params.parametroCancelacionMinutosSancionPorCancelarEnServicioAsignado = 30;
        write(c + "sancionMinimaPorCancelarEnServicioAsignado", true);

        write(c + "fechaSancionadoPorCancelarEnServicioAsignado", hace(28));
        assertTrue(sancionado());

        write(c + "fechaSancionadoPorCancelarEnServicioAsignado", hace(32));
        assertFalse(sancionado());
        assertEquals(false, read(c + "sancionMinimaPorCancelarEnServicioAsignado"));
    }

    @Test
    public void programarPideLasHorasDeRespuestaDeLaEmpresa() {
        signInPassenger("programa@correo.co");
        Modelo.getInstance().empresa = new Empresa();
        Modelo.getInstance().empresa.horasRespuesta = 2;
        ProgramarServicio pantalla = Robolectric.buildActivity(ProgramarServicio.class).setup().get();

        pedirPara(pantalla, 118);
        AlertDialog aviso = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(aviso.isShowing());
        assertEquals("Lo sentimos", shadowOf(aviso).getTitle().toString());
        assertNull(shadowOf(pantalla).getNextStartedActivity());

        aviso.dismiss();
        pedirPara(pantalla, 122);
        assertEquals(ConfirmarServicio.class.getName(),
                shadowOf(pantalla).getNextStartedActivity().getComponent().getClassName());
    }

    /** Fills date and hour as the pickers write them, minutos from now, and taps Aceptar. */
    private static void pedirPara(ProgramarServicio pantalla, int minutos) {
        Date d = new Date(System.currentTimeMillis() + minutos * 60000L);
        ((EditText) pantalla.findViewById(R.id.fecha)).setText(new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(d));
        ((EditText) pantalla.findViewById(R.id.hora)).setText(new SimpleDateFormat("h:mm a", Locale.US).format(d));
        boton(pantalla.getWindow().getDecorView(), "Aceptar").performClick();
        idle();
    }

    private static Button boton(View v, String texto) {
        if (v instanceof Button && texto.contentEquals(((Button) v).getText())) {
            return (Button) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = boton(((ViewGroup) v).getChildAt(i), texto);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    @Test
    public void elHistorialVaDelMasNuevoAlMasViejoYFiltraPorMes() {
        Modelo modelo = Modelo.getInstance();
        modelo.viejitas.add(servicio("a", "10/03/2024", "10:00 AM"));
        modelo.viejitas.add(servicio("b", "28/02/2024", "11:00 PM"));
        modelo.viejitas.add(servicio("c", "10/03/2024", "9:00 PM"));
        modelo.viejitas.add(servicio("d", "05/03/2023", "8:00 AM"));
        modelo.viejitas.add(servicio("e", "02/03/2024", "12:30 PM"));

        assertEquals(Arrays.asList("c", "a", "e"), ids(modelo.filtrarPorFechaYCliente("01/03/2024")));
        assertEquals(Arrays.asList("c", "a", "e", "b", "d"), ids(modelo.getHistorial()));
    }

    private static Servicio servicio(String id, String fecha, String hora) {
        Servicio s = new Servicio();
        s.id = id;
        s.fechaEnOrigen = fecha;
        s.horaEnOrigen = hora;
        return s;
    }

    private static List<String> ids(List<Servicio> servicios) {
        List<String> ids = new ArrayList<>();
        for (Servicio s : servicios) {
            ids.add(s.id);
        }
        return ids;
    }
}
