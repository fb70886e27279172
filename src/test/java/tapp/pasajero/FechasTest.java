package tapp.pasajero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Clases.Servicio;
import tapp.pasajero.Comandos.CmdCancel;

/** The date rules that sanctions and history rest on. */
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
        CmdCancel.setSancion("sancionMaximaPorCancelarEnBusqueda", true);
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
