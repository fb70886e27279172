/*
 * Runs the passenger's entry paths end to end against the seeded backend. Each test starts the app
 * with arrancar, drives views by id with the clic and escribir helpers and steps on with seguir.
 * It then checks which Activity is in front, the fragment in R.id.contenedor and the nodes written
 * under usuarios. Registration and sign-in, Splash's dialogs for no network, a non-passenger role
 * and a newer build, the manifest's Firebase services, and the home screen's buttons and menu are
 * covered in turn.
 */
package tapp.pasajero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Notificacion.FirebaseIDService;
import tapp.pasajero.Notificacion.MyFirebaseMessagingService;
import tapp.pasajero.home.NewHomeNav;
import tapp.pasajero.menu.Menu;
import tapp.pasajero.menu.MiHistorial;
import tapp.pasajero.servicio.AyudaServicios;

/** Start, sign-in and registration, the home screen and its menu, as a passenger runs them. */
public class InicioTest extends AppTest {

    @Test
    public void primerArranqueRegistraEIngresaHastaElMapa() {
        // With no one signed in, the start ends on MainActivity, the sign-in screen.
        ActivityController<? extends Activity> pantalla = arrancar();
        Activity ingreso = pantalla.get();
        assertTrue(ingreso instanceof MainActivity);

        // btnNuevo switches this screen to registration; the registration fields are then found on
        // the same Activity.
        clic(ingreso, R.id.btnNuevo);
        escribir(ingreso, R.id.nombre, "Luis");
        escribir(ingreso, R.id.apellido, "Mora");
        escribir(ingreso, R.id.celular, "3009876543");
        escribir(ingreso, R.id.correo, "luis@correo.co");
        escribir(ingreso, R.id.clave, "clave123");
        clic(ingreso, R.id.btnRegistrar);
        // Registering leaves the new user signed in, so the current user's uid locates the node
        // that was written.
        assertMapa(seguir(pantalla).get());
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals("Pasajero", read("usuarios/" + uid + "/rol"));
        assertEquals("general", read("usuarios/" + uid + "/idCliente"));
        assertEquals("aprobado", read("usuarios/" + uid + "/estado"));
        // The device's Firebase token is stored with the user at registration.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), read("usuarios/" + uid + "/tokenDevice"));

        FirebaseAuth.getInstance().signOut();
        // Built directly rather than through arrancar, so sign-in is tested on MainActivity alone.
        pantalla = Robolectric.buildActivity(MainActivity.class).setup();
        ingreso = pantalla.get();
        escribir(ingreso, R.id.correo, "luis@correo.co");
        escribir(ingreso, R.id.clave, "otraClave");
        clic(ingreso, R.id.btnIngresar);
        idle();
        // A wrong password sets an error on the password field and starts no screen.
        assertNotNull(((EditText) ingreso.findViewById(R.id.clave)).getError());
        assertNull(shadowOf(ingreso).getNextStartedActivity());

        escribir(ingreso, R.id.clave, "clave123");
        clic(ingreso, R.id.btnIngresar);
        assertMapa(seguir(pantalla).get());
        // Each start loaded the lists again: the seed's two cities and four vehicle types, once.
        assertEquals(2, Modelo.getInstance().ciudades.size());
        assertEquals(4, Modelo.getInstance().listavehiculos.size());
    }

    @Test
    public void registroConNitQuedaPendienteEnSuEmpresa() {
        // This mode makes registration ask for a NIT and match it against a company under
        // clientes.
        write("listados/opcionesGenerales/tipoRegistro", "conNitConValidacionDeDatos");
        Map<String, Object> empresa = new HashMap<>();
        // Fills the company node's other fields with placeholder text.
        for (String campo : new String[]{"celular", "consecutivoOrden", "correo", "direccion",
                "inicialesConsecutivo", "nombreContacto", "razonSocial"}) {
            empresa.put(campo, "dato " + campo);
        }
        empresa.put("nit", "900123");
        empresa.put("tipoPersona", "juridica");
        empresa.put("estado", "aprobado");
        write("clientes/empresaNit", empresa);

        ActivityController<? extends Activity> pantalla = arrancar();
        // A later change to the params node keeps the registration mode of the options.
        write("params/precioKilometro", 2000);
        idle();
        assertEquals(2000, Modelo.getInstance().params.precioKilometro);
        Activity ingreso = pantalla.get();
        clic(ingreso, R.id.btnNuevo);
        idle();
        escribir(ingreso, R.id.nombre, "Luis");
        escribir(ingreso, R.id.apellido, "Mora");
        escribir(ingreso, R.id.celular, "3009876543");
        escribir(ingreso, R.id.correo, "luis@empresa.co");
        escribir(ingreso, R.id.clave, "clave123");
        escribir(ingreso, R.id.nit, "111");
        clic(ingreso, R.id.btnRegistrar);
        idle();
        // A NIT that no company has sets an error on the field and creates no account.
        assertNotNull(((EditText) ingreso.findViewById(R.id.nit)).getError());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        escribir(ingreso, R.id.nit, "900123");
        clic(ingreso, R.id.btnRegistrar);
        // Only the Activity type is checked here: a pending user still reaches NewHomeNav.
        assertTrue(seguir(pantalla).get() instanceof NewHomeNav);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals("empresaNit", read("usuarios/" + uid + "/idCliente"));
        // The user is tied to the company whose nit matched and waits as pendiente, unlike the
        // aprobado state a general registration gets.
        assertEquals("pendiente", read("usuarios/" + uid + "/estado"));
        // The model holds the passenger's company, not the general one that the start loads.
        assertEquals("empresaNit", Modelo.getInstance().empresa.id);
    }

    @Test
    public void sinInternetReintentarVuelveAEmpezar() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks both Wi-Fi and mobile as disconnected, so the device reports no network.
        for (int tipo : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(cm).setNetworkInfo(tipo, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, tipo, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        ActivityController<? extends Activity> splash = arrancar();
        assertTrue(splash.get() instanceof Splash);
        Dialog dialogo = ShadowDialog.getLatestDialog();
        assertTrue(textos(dialogo.getWindow().getDecorView()).contains("Sin Internet"));

        // Only Wi-Fi is reconnected before the dialog's positive button is pressed; the start then
        // continues and, with no one signed in, ends on MainActivity.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ((AlertDialog) dialogo).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(seguir(splash).get() instanceof MainActivity);
    }

    @Test
    public void usuarioQueNoEsPasajeroVeErrorYSale() {
        String uid = signInPassenger("conductor@correo.co");
        // The role is overwritten after sign-in, so the account exists but is not a passenger.
        write("usuarios/" + uid + "/rol", "Conductor");

        ActivityController<? extends Activity> splash = arrancar();
        Dialog dialogo = ShadowDialog.getLatestDialog();
        assertTrue(textos(dialogo.getWindow().getDecorView()).contains("Error de Usuario"));

        ((AlertDialog) dialogo).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Accepting the error signs the user out before going back to the sign-in screen.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(seguir(splash).get() instanceof MainActivity);
    }

    @Test
    public void actualizacionOpcionalDejaSeguirYObligatoriaNo() {
        signInPassenger("ana1@correo.co");
        // Sets a build number and the mandatory flag under system; the dialog checked below shows
        // that the start offers this as an update.
        write("system/androideBuild", 46);
        write("system/androideUpdateMandatorio", true);

        ActivityController<? extends Activity> splash = arrancar();
        assertTrue(splash.get() instanceof Splash);
        Dialog dialogo = ShadowDialog.getLatestDialog();
        assertTrue(textos(dialogo.getWindow().getDecorView()).contains("Nueva Actualización"));
        // A mandatory update can't be dismissed: the dialog is not cancelable and its negative
        // button is hidden.
        assertFalse(shadowOf(dialogo).isCancelable());
        assertEquals(View.GONE, ((AlertDialog) dialogo).getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        splash.pause().stop().destroy();

        write("system/androideUpdateMandatorio", false);
        splash = arrancar();
        dialogo = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialogo).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // With the flag false, Cancel lets the start go on to the map.
        assertMapa(seguir(splash).get());
        // Back closes the optional update as Cancel does.
        splash = arrancar();
        ShadowDialog.getLatestDialog().onBackPressed();
        assertMapa(seguir(splash).get());
    }

    @Test
    public void tokenRenovadoQuedaEnElPasajero() {
        String uid = signInPassenger("ana2@correo.co");
        // Firebase delivers a new token and the messages to the services that declare its actions.
        assertEquals(MyFirebaseMessagingService.class.getName(), servicioDe("com.google.firebase.MESSAGING_EVENT"));
        assertEquals(FirebaseIDService.class.getName(), servicioDe("com.google.firebase.INSTANCE_ID_EVENT"));

        // Calls the refresh directly on a created service; the signed-in passenger's tokenDevice
        // then holds the current token.
        Robolectric.buildService(FirebaseIDService.class).create().get().onTokenRefresh();
        idle();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), read("usuarios/" + uid + "/tokenDevice"));
    }

    private static String servicioDe(String accion) {
        // setPackage limits the query to this app's own services, so the count can't include those
        // of other packages.
        Intent evento = new Intent(accion).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> servicios = RuntimeEnvironment.getApplication().getPackageManager().queryIntentServices(evento, 0);
        assertEquals(1, servicios.size());
        return servicios.get(0).serviceInfo.name;
    }

    @Test
    public void homeMuestraHistoricoYElMenuAbreElHistorial() {
        signInPassenger("ana3@correo.co");
        Activity home = arrancar().get();
        assertMapa(home);

        // btnHistorial and btnMapa swap the fragment in R.id.contenedor inside NewHomeNav instead
        // of starting screens.
        clic(home, R.id.btnHistorial);
        idle();
        assertTrue(fragmento(home) instanceof Historico);
        clic(home, R.id.btnMapa);
        idle();
        assertTrue(fragmento(home) instanceof Servicios);

        clic(home, R.id.btn_menu);
        // The menu is a separate Activity; it is built from the intent that the home screen
        // started.
        Intent alMenu = shadowOf(home).getNextStartedActivity();
        assertEquals(Menu.class.getName(), alMenu.getComponent().getClassName());
        Activity menu = Robolectric.buildActivity(Menu.class, alMenu).setup().get();
        clic(menu, R.id.btnMiHistorial);
        Intent alHistorial = shadowOf(menu).getNextStartedActivity();
        assertEquals(MiHistorial.class.getName(), alHistorial.getComponent().getClassName());
        // MiHistorial is built from the menu's intent and must not finish itself on start.
        assertFalse(Robolectric.buildActivity(MiHistorial.class, alHistorial).setup().get().isFinishing());
        // The earlier getNextStartedActivity call consumed the previous intent, so this one is the
        // help screen that the button started.
        clic(menu, R.id.btnAyuda);
        assertEquals(AyudaServicios.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    private static void assertMapa(Activity activity) {
        // The map counts as shown only when NewHomeNav holds Servicios in its container.
        assertTrue(activity instanceof NewHomeNav);
        assertTrue(fragmento(activity) instanceof Servicios);
    }

    private static Object fragmento(Activity activity) {
        // Returns the fragment currently in R.id.contenedor, looked up through the support
        // FragmentManager.
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.contenedor);
    }

    private static void escribir(Activity activity, int id, String texto) {
        ((EditText) activity.findViewById(id)).setText(texto);
    }

    private static void clic(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }
}
