package tapp.pasajero;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.HashMap;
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
}
