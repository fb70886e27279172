/*
 * Checks each trip option offered on the map. @Before signs a passenger in, adds a second
 * passenger of client general, places the device in Bogotá and goes from Splash to NewHomeNav. A
 * test clicks an option's control, opens the screen it starts and makes a choice, then checks that
 * the screen finished itself and brings the map back. The choice is read three ways: from Modelo's
 * currentService, from the usuarios/uid/currentService node, and from the map's text or the
 * resource id of its option icon.
 */
package tapp.pasajero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;
import java.util.Map;

import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Clases.Servicio;
import tapp.pasajero.home.NewHomeNav;
import tapp.pasajero.pasajeros.AddPasajeros;
import tapp.pasajero.pasajeros.CrearPasajero;
import tapp.pasajero.servicio.Duracion;
import tapp.pasajero.servicio.SetObservaciones;
import tapp.pasajero.servicio.VehiculosActivity;

/**
 * Trip options: each screen opened from its control on the map (Servicios in NewHomeNav, reached
 * from Splash), its choice kept in currentService, saved under usuarios/uid/currentService and
 * shown on the map when the passenger comes back.
 */
public class OpcionesViajeTest extends AppTest {

    private String uid;
    private ActivityController<NewHomeNav> mapa;

    @Before
    public void abrirMapa() {
        uid = signInPassenger("ana@correo.com");
        // A second passenger of the company, to be offered as an additional passenger.
        Map<String, Object> p = new HashMap<>();
        // Beto is written as a user of client general and is also listed under
        // clientes/general/usuarios.
        p.put("nombre", "Beto");
        p.put("apellido", "Lara");
        p.put("celular", "3007654321");
        p.put("correo", "beto@correo.com");
        p.put("estado", "activo");
        p.put("idCliente", "general");
        write("usuarios/beto", p);
        write("clientes/general/usuarios/beto", true);
        // The device's position, in Bogotá, becomes the origin.
        ubicarDispositivo(4.5982, -74.0757);
        mapa = abrir(Robolectric.buildActivity(Splash.class).setup(), NewHomeNav.class);
        // Checked here so that every test starts from a trip whose origin came from the position.
        assertEquals("Carrera 7 #11-10", actual().direccionOrigen);
    }

    private Servicio actual() {
        return Modelo.getInstance().currentService;
    }

    private Object guardado(String campo) {
        return read("usuarios/" + uid + "/currentService/" + campo);
    }

    private <T extends android.view.View> T enMapa(int id) {
        return mapa.get().findViewById(id);
    }

    /** Clicks a control of the map and opens the screen it starts, as Android would. */
    private <T extends Activity> ActivityController<T> abrir(int control, Class<T> clase) {
        enMapa(control).performClick();
        return abrir(mapa, clase);
    }

    /** The screen has closed itself: the map comes back to the front. */
    private void volver(ActivityController<?> hija) {
        // A screen that stays open fails here, before any state on the map is checked.
        assertTrue(hija.get().isFinishing());
        atras(hija, mapa);
    }

    private static int posicion(ListView lista, String texto) {
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            // Matches on each item's toString, so lists of cities and of people are both found by
            // text.
            if (lista.getAdapter().getItem(i).toString().equals(texto)) {
                return i;
            }
        }
        // Fails the test when the text is missing, instead of handing a bad position to a click.
        throw new AssertionError(texto + " no está en la lista");
    }

    private static void tocar(ListView lista, int posicion) {
        // No row view is passed; the listener gets the position, with the id set to the same
        // number.
        lista.performItemClick(null, posicion, posicion);
        idle();
    }

    private static int imagen(ImageView vista) {
        // The resource id the shown drawable was created from, so a test can tell which option
        // icon is displayed.
        return shadowOf(vista.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void ciudadesDeOrigenYDestino() {
        // Uses the first two cities of the loaded list, so the test doesn't depend on their names.
        String origen = Modelo.getInstance().ciudades.get(0).nombre;
        String destino = Modelo.getInstance().ciudades.get(1).nombre;

        // The same city screen serves both ends of the trip; Modelo.lastCiudad records which
        // control opened it, ORIGEN or DESTINO.
        ActivityController<ListaCiudadOrigenDestino> c = abrir(R.id.txt_ciudad_Inicio, ListaCiudadOrigenDestino.class);
        ListView lista = c.get().findViewById(R.id.lista);
        tocar(lista, posicion(lista, origen));
        volver(c);
        assertEquals(origen, actual().origen);
        assertEquals("ORIGEN", Modelo.getInstance().lastCiudad);
        assertEquals(origen, guardado("origen"));
        assertEquals(origen, ((TextView) enMapa(R.id.txt_ciudad_Inicio)).getText().toString());

        c = abrir(R.id.txt_ciudad_llegada, ListaCiudadOrigenDestino.class);
        lista = c.get().findViewById(R.id.lista);
        tocar(lista, posicion(lista, destino));
        volver(c);
        assertEquals(destino, actual().destino);
        assertEquals("DESTINO", Modelo.getInstance().lastCiudad);
        assertEquals(destino, guardado("destino"));
        assertEquals(destino, ((TextView) enMapa(R.id.txt_ciudad_llegada)).getText().toString());
    }

    @Test
    public void paradasSeAgreganYSeQuitan() {
        String a = Modelo.getInstance().ciudades.get(0).nombre;
        String b = Modelo.getInstance().ciudades.get(1).nombre;

        ActivityController<ListaCiudadRutas> c = abrir(R.id.opcParadas, ListaCiudadRutas.class);
        ListView lista = c.get().findViewById(R.id.lista);
        // Taps a, then b, then a again: the second tap on a removes it, leaving b as the only
        // stop.
        tocar(lista, posicion(lista, a));
        tocar(lista, posicion(lista, b));
        tocar(lista, posicion(lista, a));
        // The route is saved as each stop is tapped, before Listo is pressed.
        assertEquals(b, guardado("ruta"));
        c.get().findViewById(R.id.btnListo).performClick();
        volver(c);

        assertEquals(b, actual().getRuta());
        // With stops set, the stops icon on the map shows its green image.
        assertEquals(R.drawable.img_paradas_verde, imagen(enMapa(R.id.imgParadas)));
    }

    @Test
    public void observaciones() {
        ActivityController<SetObservaciones> c = abrir(R.id.opcObservaciones, SetObservaciones.class);
        ((EditText) c.get().findViewById(R.id.observaciones)).setText("Llevo dos maletas");
        // Accepting keeps the text as observaciones in both the model and the backend, and the
        // map's icon turns green.
        c.get().findViewById(R.id.btnAceptar).performClick();
        idle();
        volver(c);

        assertEquals("Llevo dos maletas", actual().observaciones);
        assertEquals("Llevo dos maletas", guardado("observaciones"));
        assertEquals(R.drawable.img_comentarios_verde, imagen(enMapa(R.id.imgObservaciones)));
    }

    @Test
    public void pasajeroDeLaEmpresa() {
        ActivityController<AddPasajeros> c = abrir(R.id.opcPasajeros, AddPasajeros.class);
        ListView empresa = c.get().findViewById(R.id.listaEmpresariales);
        // The company passenger is listed by name and surname, and a tap checks that row.
        tocar(empresa, posicion(empresa, "Beto Lara"));
        assertTrue(empresa.isItemChecked(posicion(empresa, "Beto Lara")));
        c.get().findViewById(R.id.btnListo).performClick();
        volver(c);

        // Company passengers go into pasajerosEmp and are saved with the type empresarial.
        assertEquals("beto", actual().pasajerosEmp.get(0).uid);
        assertEquals("empresarial", guardado("pasajeros/beto"));
        assertEquals(R.drawable.img_pasajeros_verde, imagen(enMapa(R.id.imgPasajeros)));
    }

    @Test
    public void nuevoAmigoQuedaListadoYAgregado() {
        ActivityController<AddPasajeros> c = abrir(R.id.opcPasajeros, AddPasajeros.class);
        AddPasajeros add = c.get();
        add.findViewById(R.id.btnNuevoPasajero).performClick();
        // AddPasajeros starts CrearPasajero for a result; the test plays both sides of that
        // exchange by hand.
        ShadowActivity.IntentForResult pedido = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(CrearPasajero.class.getName(), pedido.intent.getComponent().getClassName());

        // The list screen is paused while the create screen runs, as it would be when behind it.
        c.pause();
        ActivityController<CrearPasajero> crear = Robolectric.buildActivity(CrearPasajero.class, pedido.intent).setup();
        ((EditText) crear.get().findViewById(R.id.nombre)).setText("Luis");
        ((EditText) crear.get().findViewById(R.id.apellido)).setText("Pérez");
        ((EditText) crear.get().findViewById(R.id.celular)).setText("3101112233");
        crear.get().findViewById(R.id.btnCrearPasajero).performClick();
        assertTrue(crear.get().isFinishing());
        crear.pause();
        // A cancelled result with no data is delivered, yet the friend still shows checked after
        // resume, so the list does not depend on the result's data.
        shadowOf(add).receiveResult(pedido.intent, Activity.RESULT_CANCELED, null);
        c.resume();
        idle();

        ListView amigos = add.findViewById(R.id.listaAmigos);
        assertTrue(amigos.isItemChecked(posicion(amigos, "Luis Pérez")));
        // A new friend goes into pasajerosPart under a generated id, is saved in misPasajeros with
        // its name, and is kept in the trip as particular.
        String id = actual().pasajerosPart.get(0).uid;
        assertEquals("Luis", read("usuarios/" + uid + "/misPasajeros/" + id + "/nombre"));
        assertEquals("particular", guardado("pasajeros/" + id));
    }

    @Test
    public void duracionDeServicioAbierto() {
        SwitchCompat abierto = enMapa(R.id.swich_servicio_domcilio);
        // Checking the open-service switch saves ABIERTO as the trip's destination.
        abierto.setChecked(true);
        idle();
        assertEquals("ABIERTO", guardado("destino"));
        ActivityController<Duracion> c = abrir(R.id.layDuracion, Duracion.class);
        ((RadioButton) c.get().findViewById(R.id.rbHoras)).setChecked(true);
        ((EditText) c.get().findViewById(R.id.horas)).setText("4");
        // The hours chosen in Duracion are kept as the string 4.
        c.get().findViewById(R.id.btnAceptar).performClick();
        idle();
        volver(c);

        assertEquals("4", actual().horasServicio);
        assertEquals("4", guardado("horasServicio"));
        assertTrue(actual().abierto);
        assertTrue(abierto.isChecked());
        assertEquals("Duración 4 horas", ((TextView) enMapa(R.id.duracion)).getText().toString());
        // An open service has no destination, so no stops are offered.
        assertEquals(View.GONE, enMapa(R.id.opcParadas).getVisibility());
    }

    @Test
    public void tipoDeVehiculo() {
        ActivityController<VehiculosActivity> c = abrir(R.id.opcVehiculo, VehiculosActivity.class);
        GridView grilla = c.get().findViewById(R.id.grilla);
        TextView celda = (TextView) grilla.getAdapter().getView(0, null, grilla);
        String tipo = celda.getText().toString();
        // Cells show getIdNombre of the company's vehicle types, in that list's order.
        assertEquals(Modelo.getInstance().empresa.tiposVehiculo.get(0).getIdNombre(), tipo);
        grilla.performItemClick(celda, 0, 0);
        idle();
        volver(c);

        assertEquals(tipo, actual().getTipoVehiculo());
        assertEquals(tipo, guardado("tipoVehiculo"));
        // The chosen type shows in txtVehiculo on the map.
        assertEquals(tipo, ((TextView) enMapa(R.id.txtVehiculo)).getText().toString());
    }
}
