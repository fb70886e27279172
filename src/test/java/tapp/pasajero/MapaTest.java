/*
 * Checks the trip as it is set on the map. Each test signs in an approved passenger, places the
 * device with ubicarDispositivo or restores a saved trip, and goes from Splash to NewHomeNav,
 * keeping that controller in mapa. A destination is typed into R.id.dirdestino and confirmed with
 * the Done action, or dragged by moving the Servicios fragment's marker through its private
 * fields. Results are read from view texts, Modelo's currentService and the
 * usuarios/uid/currentService node. The latest alert dialog carries the city and address errors,
 * and orders written under ordenes/pendientes drive the badge of active services.
 */
package tapp.pasajero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Clases.Servicio;
import tapp.pasajero.home.NewHomeNav;

/**
 * Setting the trip on the map (Servicios in NewHomeNav, reached from Splash): the device's
 * position becomes the origin, a typed destination gives the route and the fare, a dragged one its
 * address; the alerts for
 * cities outside the list and unknown addresses; the badge of active services.
 */
public class MapaTest extends AppTest {

    private String uid;
    private ActivityController<NewHomeNav> mapa;

    @Before
    public void pasajero() {
        uid = signInPassenger("ana@correo.com");
        // Marks the account approved, the state a general registration gets.
        write("usuarios/" + uid + "/estado", "aprobado");
    }

    /** The device is at lat, lon; the passenger opens the app and lands on the map. */
    private void abrirMapaEn(double lat, double lon) {
        // The position is set before Splash starts, since the map takes it as the origin when it
        // opens.
        ubicarDispositivo(lat, lon);

        ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
        mapa = abrir(splash, NewHomeNav.class);
    }

    private String enMapa(int id) {
        return texto(mapa.get(), id);
    }

    private void escribirDestino(String direccion) {
        EditText destino = mapa.get().findViewById(R.id.dirdestino);
        destino.setText(direccion);
        // Done confirms the address, and esperarRutas runs before any result is read.
        destino.onEditorAction(EditorInfo.IME_ACTION_DONE);
        esperarRutas();
    }

    private static AlertDialog dialogo() {
        // Returns the latest android.app.AlertDialog, or null when none was shown; the null checks
        // in the tests rely on that.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void posicionEsElOrigenYDestinoEscritoDaRutaYTarifa() {
        abrirMapaEn(4.5982, -74.0757);
        Servicio viaje = Modelo.getInstance().currentService;
        // The origin's address and city come from the position 4.5982, -74.0757.
        assertEquals("Carrera 7 #11-10", enMapa(R.id.direcion));
        assertEquals("Bogotá", enMapa(R.id.txt_ciudad_Inicio));
        assertEquals("Bogotá", viaje.origen);
        assertEquals(4.5982, viaje.ubiOrigen.latitud, 1e-9);

        escribirDestino("Calle 72 #10-34");

        // No alert means the typed address was found in Bogotá.
        assertNull(dialogo());
        assertEquals(4.6574, viaje.ubiDestino.latitud, 1e-9);
        assertEquals(-74.0566, viaje.ubiDestino.longitud, 1e-9);
        // The route's driving distance is kept on the trip, and the destination address is saved
        // to the backend as well as to the model.
        assertEquals(6929, viaje.distanciaConduciendo);
        assertEquals("Calle 72 #10-34", read("usuarios/" + uid + "/currentService/direccionDestino"));
        assertEquals(View.VISIBLE, mapa.get().findViewById(R.id.tarifa).getVisibility());
        // The comparison is exact, including the two spaces after aprox.
        assertEquals("Tarifa aprox.  $13.165", enMapa(R.id.tarifa));
        assertEquals("Recargos: Puerta a puerta", enMapa(R.id.tarifa2));
    }

    @Test
    public void destinoArrastradoTomaLaDireccionDelPunto() throws Exception {
        abrirMapaEn(4.5982, -74.0757);
        escribirDestino("Calle 72 #10-34");
        Servicios servicios = (Servicios) mapa.get().getSupportFragmentManager().findFragmentById(R.id.contenedor);
        // mMap and mDestino are private fields of Servicios, read by reflection so the destination
        // marker can be dragged.
        GoogleMap mMap = (GoogleMap) campo(servicios, "mMap");
        // Dropping the marker at 4.6861, -74.0531 must give that point's address to the field, the
        // model and the backend.
        mMap.arrastrar((Marker) campo(servicios, "mDestino"), new LatLng(4.6861, -74.0531));
        idle();
        Servicio viaje = Modelo.getInstance().currentService;
        assertEquals("Calle 100 #19-61", enMapa(R.id.dirdestino));
        assertEquals("Calle 100 #19-61", viaje.direccionDestino);
        assertEquals("Calle 100 #19-61", read("usuarios/" + uid + "/currentService/direccionDestino"));
    }

    @Test
    public void destinoArrastradoSinMarcaDeOrigen() throws Exception {
        // Location not allowed: the saved trip's origin is kept, but no origin marker is drawn.
        guardarViaje(uid);
        // No position is set, so the map opens on the saved trip with no origin marker.
        mapa = abrir(Robolectric.buildActivity(Splash.class).setup(), NewHomeNav.class);
        escribirDestino("Calle 72 #10-34");
        Servicios servicios = (Servicios) mapa.get().getSupportFragmentManager().findFragmentById(R.id.contenedor);
        // mOrigen stays null; the drag below must still resolve the address without it.
        assertNull(campo(servicios, "mOrigen"));
        ((GoogleMap) campo(servicios, "mMap")).arrastrar((Marker) campo(servicios, "mDestino"), new LatLng(4.6861, -74.0531));
        idle();
        assertEquals("Calle 100 #19-61", Modelo.getInstance().currentService.direccionDestino);
    }

    private static Object campo(Object objeto, String nombre) throws Exception {
        // getDeclaredField looks only at the object's own runtime class, so a field declared in a
        // superclass is not found.
        Field f = objeto.getClass().getDeclaredField(nombre);
        f.setAccessible(true);
        return f.get(objeto);
    }

    @Test
    public void posicionEnCiudadFueraDeLaListaDaLaAlertaDeCiudad() {
        // A position outside the listed cities; the alert quotes how many cities are enabled,
        // taken from Modelo.ciudades.
        abrirMapaEn(3.4594, -76.5307);
        assertEquals("Lo sentimos", shadowOf(dialogo()).getTitle().toString());
        assertTrue(shadowOf(dialogo()).getMessage().toString().contains("habilitada para ser usada en " + Modelo.getInstance().ciudades.size() + " ciudades"));
        // The origin stays unset while the alert shows, and after OK the origin address is left
        // empty.
        assertNull(Modelo.getInstance().currentService.ubiOrigen);
        dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("", enMapa(R.id.direcion));
    }

    @Test
    public void direccionDesconocidaDaLaAlertaDeDireccion() {
        abrirMapaEn(4.5982, -74.0757);
        // A street of Cali, typed as a destination in Bogotá.
        escribirDestino("Avenida Sexta #13N-50");
        assertEquals("Geolocalización Invalida", shadowOf(dialogo()).getTitle().toString());
        // The message names the typed address and the origin city; the destination stays unset and
        // no fare is shown.
        assertEquals("La dirección: Avenida Sexta #13N-50, en Bogotá parece no ser valida", shadowOf(dialogo()).getMessage().toString());
        assertNull(Modelo.getInstance().currentService.ubiDestino);
        assertEquals(View.GONE, mapa.get().findViewById(R.id.tarifa).getVisibility());
    }

    private static void orden(String id, String pasajero, String estado) {
        Map<String, Object> o = new HashMap<>();
        o.put("consecutivoOrden", "GEN" + id);
        o.put("estado", estado);
        o.put("origen", "Bogotá");
        o.put("direccionOrigen", "Calle 19 #4-20");
        o.put("fechaEnOrigen", "20/05/2030");
        o.put("horaEnOrigen", "9:00 AM");
        // A key with a slash makes updateChildren write the nested pasajeros child without
        // replacing the rest of that map.
        o.put("pasajeros/" + pasajero, "empresarial");
        db("ordenes/pendientes/" + id).updateChildren(o);
        idle();
    }

    @Test
    public void insigniaCuentaLosServiciosAbiertosDelPasajero() {
        // Only 000001 counts: 000002 is finished and 000003 belongs to another passenger, so the
        // badge reads 1.
        orden("000001", uid, "NoAsignado");
        orden("000002", uid, "Finalizado");
        orden("000003", "otro", "NoAsignado");
        abrirMapaEn(4.5982, -74.0757);
        assertEquals("1", enMapa(R.id.numeroNoti));
        assertEquals(View.VISIBLE, mapa.get().findViewById(R.id.layerrojo).getVisibility());
        assertEquals("¡ Tienes 1 servicio activo!", enMapa(R.id.numero_orden));

        // A second open order, in Asignado, raises the count live and turns the text plural.
        orden("000004", uid, "Asignado");
        assertEquals("2", enMapa(R.id.numeroNoti));
        assertEquals("¡ Tienes 2 servicios activos!", enMapa(R.id.numero_orden));

        // A driver finishes one.
        write("ordenes/pendientes/000004/estado", "Finalizado");
        assertEquals("1", enMapa(R.id.numeroNoti));
        assertEquals("¡ Tienes 1 servicio activo!", enMapa(R.id.numero_orden));

        // A dispatcher removes the other one.
        write("ordenes/pendientes/000001", null);
        // Removing the order node brings the count down to 0.
        assertEquals("0", enMapa(R.id.numeroNoti));
    }
}
