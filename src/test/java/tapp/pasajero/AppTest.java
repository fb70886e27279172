package tapp.pasajero;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tapp.pasajero.Clases.Modelo;

/** Base of the app's tests: a fresh seed database, nobody signed in and a new Modelo before each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void resetApp() throws Exception {
        FirebaseDatabase.resetForTests();
        FirebaseAuth.resetForTests();
        Field instancia = Modelo.class.getDeclaredField("ourInstance");
        instancia.setAccessible(true);
        instancia.set(null, newModelo());
    }

    private static Modelo newModelo() throws Exception {
        java.lang.reflect.Constructor<Modelo> c = Modelo.class.getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance();
    }

    /** Runs what is posted to the main looper, database callbacks included. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static DatabaseReference db(String path) {
        return FirebaseDatabase.getInstance().getReference(path);
    }

    protected static void write(String path, Object value) {
        db(path).setValue(value);
        idle();
    }

    protected static Object read(String path) {
        final Object[] valor = new Object[1];
        db(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                valor[0] = dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        idle();
        return valor[0];
    }

    /** Creates and signs in an account and stores it as an active passenger of the company "general". */
    protected static String signInPassenger(String correo) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(correo, "clave123");
        idle();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        Map<String, Object> p = new HashMap<>();
        p.put("rol", "Pasajero");
        p.put("nombre", "Ana");
        p.put("apellido", "Rojas");
        p.put("celular", "3001234567");
        p.put("correo", correo);
        p.put("estado", "activo");
        p.put("idCliente", "general");
        p.put("tokenDevice", "token-prueba");
        write("usuarios/" + uid, p);
        Modelo.getInstance().uid = uid;
        return uid;
    }

    /** The device may be located, has its GPS on and is at lat, lon. */
    protected static void ubicarDispositivo(double lat, double lon) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location aqui = new Location(LocationManager.GPS_PROVIDER);
        aqui.setLatitude(lat);
        aqui.setLongitude(lon);
        aqui.setAccuracy(5);
        aqui.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(aqui);
    }

    /** The trip the passenger left set on the map: from Carrera 7 to Calle 72, in Bogotá. */
    protected static void guardarViaje(String uid) {
        Map<String, Object> viaje = new HashMap<>();
        viaje.put("origen", "Bogotá");
        viaje.put("direccionOrigen", "Carrera 7 #11-10");
        viaje.put("ubicacionOrigen", coordenadas(4.5981, -74.0758));
        viaje.put("destino", "Bogotá");
        viaje.put("direccionDestino", "Calle 72 #10-34");
        viaje.put("ubicacionDestino", coordenadas(4.6574, -74.0566));
        write("usuarios/" + uid + "/currentService", viaje);
    }

    protected static Map<String, Object> coordenadas(double lat, double lon) {
        Map<String, Object> p = new HashMap<>();
        p.put("lat", lat);
        p.put("lon", lon);
        return p;
    }

    /** Opens the screen that desde started, as Android does: desde goes to the back. */
    protected static <T extends Activity> ActivityController<T> abrir(ActivityController<? extends Activity> desde, Class<T> clase) {
        idle();
        Intent i = shadowOf(desde.get()).getNextStartedActivity();
        assertEquals(clase.getName(), i.getComponent().getClassName());
        desde.pause();
        ActivityController<T> hija = Robolectric.buildActivity(clase, i).setup();
        desde.stop();
        idle();
        return hija;
    }

    /** Starts the app as Android does, at its launcher activity Splash, and follows its screens. */
    protected static ActivityController<? extends Activity> arrancar() {
        return seguir(Robolectric.buildActivity(Splash.class).setup());
    }

    /** Goes back from hija, as Android does: anterior comes to the front, hija is stopped and destroyed. */
    protected static void atras(ActivityController<? extends Activity> hija, ActivityController<? extends Activity> anterior) {
        hija.pause();
        anterior.restart().resume();
        hija.stop().destroy();
        idle();
    }

    /**
     * Follows the screens opened one after another, as Android would: a screen that finished is
     * stopped and destroyed before the next one starts. Prints each screen reached and returns the
     * last one.
     */
    protected static ActivityController<? extends Activity> seguir(ActivityController<? extends Activity> controlador) {
        for (int pantallas = 0; pantallas < 10; pantallas++) {
            idle();
            imprimir(controlador.get());
            Intent siguiente = shadowOf(controlador.get()).getNextStartedActivity();
            if (siguiente == null || siguiente.getComponent() == null) {
                break;
            }
            if (controlador.get().isFinishing()) {
                controlador.pause().stop().destroy();
            }
            controlador = Robolectric.buildActivity(clase(siguiente), siguiente).setup();
        }
        return controlador;
    }

    @SuppressWarnings("unchecked")
    protected static Class<? extends Activity> clase(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static String texto(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String texto(View vista, int id) {
        return ((TextView) vista.findViewById(id)).getText().toString();
    }

    /** Prints a screen: the activity, its visible texts and the open dialog. */
    static void imprimir(Activity activity) {
        System.out.println("== Pantalla: " + activity.getClass().getName());
        System.out.println("   textos: " + textos(activity.getWindow().getDecorView()));
        Dialog dialogo = ShadowDialog.getLatestDialog();
        if (dialogo != null && dialogo.isShowing()) {
            System.out.println("   dialogo: " + textos(dialogo.getWindow().getDecorView()));
        }
    }

    /** The texts of the visible views under vista. */
    static List<String> textos(View vista) {
        List<String> textos = new ArrayList<>();
        juntar(vista, textos);
        return textos;
    }

    private static void juntar(View vista, List<String> textos) {
        if (vista.getVisibility() != View.VISIBLE) {
            return;
        }
        if (vista instanceof TextView && ((TextView) vista).getText().length() > 0) {
            textos.add(((TextView) vista).getText().toString());
        }
        if (vista instanceof ViewGroup) {
            ViewGroup grupo = (ViewGroup) vista;
            for (int i = 0; i < grupo.getChildCount(); i++) {
                juntar(grupo.getChildAt(i), textos);
            }
        }
    }

    /** Waits for the Directions requests that run on their own threads, then runs their answers. */
    protected static void esperarRutas() {
        for (Thread hilo : Thread.getAllStackTraces().keySet()) {
            if (hilo.getName().equals("Directions")) {
                try {
                    hilo.join();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        idle();
    }
}
