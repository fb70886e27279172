/*
 * Drives the model and command calls directly, with no screen, against the seed database AppTest
 * resets before each test. Each test writes the records it needs, calls a static command whose
 * answer comes through a listener, runs idle so the main looper delivers that callback, then
 * checks what the listener collected and what read finds at the database paths. The helpers
 * cargarPasajeroYEmpresa and sancionado wrap a listener call and its idle so tests can use them as
 * plain steps. An assertion placed before the idle that follows its call would see the state from
 * before that call.
 */
package tapp.pasajero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Clases.Pasajero;
import tapp.pasajero.Clases.Servicio;
import tapp.pasajero.Clases.Ubicacion;
import tapp.pasajero.Comandos.CmdCancel;
import tapp.pasajero.Comandos.CmdEmpresa;
import tapp.pasajero.Comandos.CmdNoti;
import tapp.pasajero.Comandos.CmdOrden;
import tapp.pasajero.Comandos.ComandoConductor;
import tapp.pasajero.Comandos.ComandoPasajero;

/** The model's and commands' public calls on the seed data: drivers, companies, orders, cancellations. */
public class ComandosTest extends AppTest {

    /** Loads the signed-in passenger and the company "general" into the model, as Splash does. */
    private static void cargarPasajeroYEmpresa(String uid) {
        // Both loads answer asynchronously, so Modelo.pasajero and whatever getEmpresaGeneral
        // fills stay unchanged until the idle below runs their callbacks.
        ComandoPasajero.getPasajero(uid, new ComandoPasajero.OnPasajeroChangeListener() {
            @Override
            public void cargoPasajero(Pasajero p) {
                Modelo.getInstance().pasajero = p;
            }
        });
        CmdEmpresa.getEmpresaGeneral(new CmdEmpresa.OnEmpresaListener() {
            @Override
            public void cargoEmpresa() {
            }
        });
        idle();
    }

    @Test
    public void conductorPropioConVehiculoYConductorTercero() {
        // A third-party driver kept under empresa/conductoresTerceros, unlike conductor01, which
        // the seed data already holds as the company's own driver.
        Map<String, Object> tercero = new HashMap<>();
        tercero.put("nombre", "Pedro");
        tercero.put("apellido", "Ruiz");
        tercero.put("celular", "3001112233");
        tercero.put("correo", "pedro@example.com");
        tercero.put("tokenDevice", "token-tercero01");
        write("empresa/conductoresTerceros/tercero01", tercero);
        // One listener serves both lookups, so the list records which callback each call fired and
        // in what order.
        final List<String> avisos = new ArrayList<>();
        ComandoConductor.OnCargoConductor oyente = new ComandoConductor.OnCargoConductor() {
            @Override
            public void cargoNormal() {
                avisos.add("normal");
            }

            @Override
            public void cargoTercero() {
                avisos.add("tercero");
            }
        };

        Servicio propio = new Servicio();
        // The name "Carlos" comes from the seed record of conductor01, not from anything this test
        // writes.
        ComandoConductor.getConductorNuevo(propio, "conductor01", oyente);
        idle();
        assertEquals("Carlos", propio.conductor.nombre);
        assertEquals("[normal]", avisos.toString());

        Servicio otro = new Servicio();
        // The token checked is the tokenDevice written above, and the list growing to "[normal,
        // tercero]" shows the second lookup took the third-party branch.
        ComandoConductor.getConductorNuevo(otro, "tercero01", oyente);
        idle();
        assertEquals("token-tercero01", otro.conductor.token);
        assertEquals("[normal, tercero]", avisos.toString());
    }

    @Test
    public void clienteSinPreciosQuedaConPreciosQueSuPasajeroPuedeCargar() {
        // A client with contact and numbering fields but no price fields; the last asserts expect
        // prices once its passenger's company is loaded.
        Map<String, Object> cliente = new HashMap<>();
        for (String campo : new String[]{"celular", "consecutivoOrden", "correo", "direccion",
                "inicialesConsecutivo", "nombreContacto", "razonSocial"}) {
            cliente.put(campo, "dato " + campo);
        }
        cliente.put("nit", "800111222-3");
        cliente.put("tipoPersona", "juridica");
        cliente.put("estado", "aprobado");
        write("clientes/nueva", cliente);
        Modelo modelo = Modelo.getInstance();

        // getIdEmpresa maps a nit to its client key only after this listing has loaded;
        // "900123456-7" is the seed's nit for "general".
        CmdEmpresa.listadoClienteEmpresa();
        idle();
        assertEquals("general", modelo.getIdEmpresa("900123456-7"));

        modelo.pasajero.idEmpresa = modelo.getIdEmpresa("800111222-3");
        // A one-slot array lets the anonymous listener set a flag the test reads after idle, since
        // a captured local can't be reassigned.
        final boolean[] cargo = new boolean[1];
        CmdEmpresa.getEmpresa(new CmdEmpresa.OnEmpresaListener() {
            @Override
            public void cargoEmpresa() {
                cargo[0] = true;
            }
        });
        idle();
        assertTrue(cargo[0]);
        assertEquals(800, modelo.empresa.precioKm);
        assertEquals(3000, modelo.empresa.precioHora);
        assertEquals(6000, modelo.empresa.tarifaMinima);
    }

    @Test
    public void dosOrdenesSeguidasTomanNumerosConsecutivosDistintos() {
        String uid = signInPassenger("ana@correo.com");
        write("usuarios/" + uid + "/categoria", "A");
        cargarPasajeroYEmpresa(uid);
        // Fills the trip as the map screen would leave it in currentService, which crearOrden then
        // turns into an order.
        Servicio viaje = Modelo.getInstance().currentService;
        viaje.origen = "Bogotá";
        viaje.destino = "Bogotá";
        viaje.direccionOrigen = "Carrera 7 #11-10";
        viaje.direccionDestino = "Calle 72 #10-34";
        viaje.ubiOrigen = punto(4.5981, -74.0758);
        viaje.ubiDestino = punto(4.6574, -74.0566);
        final List<String> creadas = new ArrayList<>();
        CmdOrden.OnCrearOrden oyente = new CmdOrden.OnCrearOrden() {
            @Override
            public void creada(String idServicio) {
                creadas.add(idServicio);
            }

            @Override
            public void fallo() {
            }
        };

        // Both orders are requested before any idle, so both are pending at once; the asserts
        // check the company counter still hands them different numbers.
        CmdOrden.crearOrden(true, RuntimeEnvironment.getApplication(), oyente);
        CmdOrden.crearOrden(true, RuntimeEnvironment.getApplication(), oyente);
        idle();

        assertEquals(2, creadas.size());
        assertNotEquals(creadas.get(0), creadas.get(1));
        // The number is the company initials plus the counter in six digits: the seed counter
        // reaches 1002 after two orders, so these read GEN001001 and GEN001002.
        assertEquals("GEN001001", read("ordenes/pendientes/" + creadas.get(0) + "/consecutivoOrden"));
        assertEquals("GEN001002", read("ordenes/pendientes/" + creadas.get(1) + "/consecutivoOrden"));
        assertEquals(1002L, read("clientes/general/consecutivoOrden"));

        // A company with no counter yet starts at 1.
        write("clientes/general/consecutivoOrden", null);
        // Writing null above removed the counter, and this third order lands at index 2 of the
        // same list, numbered 1, GEN000001.
        CmdOrden.crearOrden(true, RuntimeEnvironment.getApplication(), oyente);
        idle();
        assertEquals("GEN000001", read("ordenes/pendientes/" + creadas.get(2) + "/consecutivoOrden"));
    }

    @Test
    public void historialDelModeloSinDuplicadosNiVaivenYFechaEnSuAnio() {
        Modelo modelo = Modelo.getInstance();
        Servicio a = new Servicio();
        a.id = "a";
        a.fechaEnOrigen = "20/05/2030";
        a.horaEnOrigen = "9:00 AM";
        Servicio b = new Servicio();
        b.id = "b";
        b.fechaEnOrigen = a.fechaEnOrigen;
        b.horaEnOrigen = a.horaEnOrigen;
        // The same service twice in the history list: replaced, its change of state told.
        assertFalse(modelo.addServicioH(a));
        // a2 shares a's id but carries a state, so it replaces a in serviciosHistorial instead of
        // being added beside it.
        Servicio a2 = new Servicio();
        a2.id = "a";
        a2.estado = "Finalizado";
        assertTrue(modelo.addServicioH(a2));
        assertEquals(1, modelo.serviciosHistorial.size());

        // Two services at the same hour keep their order however often the history is sorted.
        modelo.viejitas.add(a);
        // a and b have the same date and hour, so only the sort's treatment of a tie decides which
        // comes first.
        modelo.viejitas.add(b);
        assertEquals("a", modelo.getHistorial().get(0).id);
        assertEquals("a", modelo.getHistorial().get(0).id);

        // A day shown without its year is read back in its own year.
        org.joda.time.LocalDate dia = org.joda.time.LocalDate.now().plusDays(20);
        // Twenty days ahead makes the check cross into the next year when run in late December,
        // where reading the yearless text in the current year would miss.
        assertEquals(dia, modelo.convertToFecha(modelo.formatearFecha(dia.toDate())).toLocalDate());
    }

    private static Ubicacion punto(double lat, double lon) {
        Ubicacion u = new Ubicacion();
        u.latitud = lat;
        u.longitud = lon;
        return u;
    }

    @Test
    public void cancelarAvisaALosPasajerosDeLaEmpresaYAlConductor() {
        String uid = signInPassenger("ana@correo.com");
        // A second passenger of the same company, with its own token, so the cancellation has
        // someone besides the canceller to notify.
        Map<String, Object> luis = new HashMap<>();
        luis.put("rol", "Pasajero");
        luis.put("nombre", "Luis");
        luis.put("apellido", "Mora");
        luis.put("celular", "3009876543");
        luis.put("correo", "luis@correo.com");
        luis.put("estado", "activo");
        luis.put("idCliente", "general");
        luis.put("tokenDevice", "token-luis");
        write("usuarios/luis01", luis);
        cargarPasajeroYEmpresa(uid);
        // An order a dispatcher gave to the seed's driver, for the passenger and a workmate.
        Map<String, Object> orden = new HashMap<>();
        // The order names both passengers and conductor01, and getOrdenesPasajero loads it into
        // the model before it is cancelled.
        orden.put("consecutivoOrden", "GEN000007");
        orden.put("origen", "Bogotá");
        orden.put("destino", "Medellín");
        orden.put("fechaEnOrigen", "20/05/2030");
        orden.put("horaEnOrigen", "9:00 AM");
        orden.put("estado", "Asignado");
        orden.put("conductor", "conductor01");
        Map<String, Object> pasajeros = new HashMap<>();
        pasajeros.put(uid, "empresarial");
        pasajeros.put("luis01", "empresarial");
        orden.put("pasajeros", pasajeros);
        write("ordenes/pendientes/orden7", orden);
        CmdOrden.getOrdenesPasajero(new CmdOrden.OnOrdenesListener() {
            @Override
            public void nueva(String srvId) {
            }

            @Override
            public void modificada(String srvId, boolean seActualizoEnModelo) {
            }

            @Override
            public void eliminada() {
            }
        });
        idle();

        // Its state is watched: the order leaving the pending list is no crash.
        CmdNoti.getInstance().escucharCambios("orden7");
        // The expected messages below reach token-luis and the driver's token but not
        // token-prueba, the canceller's own.
        CmdOrden.cancelarOrden("orden7", true);
        idle();
        CmdNoti.getInstance().clear();

        Map<?, ?> mensajes = (Map<?, ?>) read("mensajes");
        // Collecting every message's token keys into one set checks who was told without depending
        // on how the tokens are split across the two messages.
        assertEquals(2, mensajes.size());
        Set<Object> destinos = new HashSet<>();
        for (Object m : mensajes.values()) {
            Map<?, ?> mensaje = (Map<?, ?>) m;
            assertEquals("Lo sentimos", mensaje.get("titulo"));
            assertEquals("El servicio GEN000007 origen: Bogotá, destino:Medellín, para el día 20/05/2030 9:00 AM ha sido cancelado",
                    mensaje.get("mensaje"));
            destinos.addAll(((Map<?, ?>) mensaje.get("tokens")).keySet());
        }
        assertEquals(new HashSet<Object>(java.util.Arrays.asList("token-luis", "token-conductor01")), destinos);
        // Cancelling moves the order: gone from pendientes, kept in historial with its state and
        // the uid of who cancelled.
        assertNull(read("ordenes/pendientes/orden7"));
        assertEquals("Cancelado", read("ordenes/historial/orden7/estado"));
        assertEquals(uid, read("ordenes/historial/orden7/canceladoPor"));
    }

    /** A stamp as CmdCancel stores it (Utility.getFechaHora), minutos ago. */
    private static String hace(int minutos) {
        // minutos is multiplied by a long, so the offset is computed in long arithmetic; hace(31)
        // is the current time less 1,860,000 ms.
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.US)
                .format(new Date(System.currentTimeMillis() - minutos * 60000L));
    }

    private static boolean sancionado() {
        // Returns false as well when the callback never ran before idle returned, so a missing
        // answer reads as not sanctioned.
        final boolean[] tengo = new boolean[1];
        CmdCancel.estoySancionado(new CmdCancel.OnSancion() {
            @Override
            public void tengoSancion(boolean t, String mensaje) {
                tengo[0] = t;
            }
        });
        idle();
        return tengo[0];
    }

    @Test
    public void sancionesDuranSuTiempoYSoloLaMaximaReiniciaLosContadores() {
        String c = "usuarios/" + signInPassenger("ana@correo.com") + "/cancelaciones/";
        final List<Integer> cuentas = new ArrayList<>();
        CmdCancel.OnCancel oyente = new CmdCancel.OnCancel() {
            @Override
            public void cancelo(int cantidad) {
                cuentas.add(cantidad);
            }
        };
        // Each call reports the counter after its increment, so two calls from zero give 1 then 2.
        CmdCancel.incremetarServiciosAsignadosCancelados(oyente);
        idle();
        CmdCancel.incremetarServiciosAsignadosCancelados(oyente);
        idle();
        assertEquals("[1, 2]", cuentas.toString());

        // An assigned-service maximum sanction lasts a day; when it is over, both flags and the counter go.
        CmdCancel.setSancion("sancionMaximaPorCancelarEnServicioAsignado", true);
        // The stamps sit 2 minutes inside and 2 minutes past 24 hours (1438 and 1442 minutes),
        // leaving room for time passing during the test.
        CmdCancel.setSancion("sancionMinimaPorCancelarEnServicioAsignado", true);
        write(c + "fechaSancionadoPorCancelarEnServicioAsignado", hace(24 * 60 - 2));
        assertTrue(sancionado());
        write(c + "fechaSancionadoPorCancelarEnServicioAsignado", hace(24 * 60 + 2));
        assertFalse(sancionado());
        assertEquals(0L, read(c + "cantidadDeServiciosAsignadosCancelados"));
        assertEquals(false, read(c + "sancionMaximaPorCancelarEnServicioAsignado"));
        assertEquals(false, read(c + "sancionMinimaPorCancelarEnServicioAsignado"));
        assertNull(read(c + "fechaSancionadoPorCancelarEnServicioAsignado"));

        // A search minimum sanction lasts the params' 30 minutes; when it is over, only its flag goes, not the count.
        write(c + "cantidadDeBusquedasCanceladas", 2);
        // 28 and 31 minutes bracket the 30-minute limit; after expiry the count of 2 reads back as
        // 2L, since the database returns whole numbers as Long.
        CmdCancel.setSancion("sancionMinimaPorCancelarEnBusqueda", true);
        write(c + "fechaSancionadoPorCancelarEnBusqueda", hace(28));
        assertTrue(sancionado());
        write(c + "fechaSancionadoPorCancelarEnBusqueda", hace(31));
        assertFalse(sancionado());
        assertEquals(false, read(c + "sancionMinimaPorCancelarEnBusqueda"));
        assertEquals(2L, read(c + "cantidadDeBusquedasCanceladas"));
    }
}
