package tapp.pasajero;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as Android does, at its launcher activity Splash, on the seed data of stubs/, and
 * prints each screen it reaches: the activity, its visible texts and the open dialog.
 */
public class Arranque extends AppTest {

    @Test
    public void primerArranqueLlegaAlIngreso() {
        Activity ultima = arrancar();
        assertEquals(MainActivity.class, ultima.getClass());
    }

    /** Follows the screens that Splash opens, one after another, and returns the last one. */
    static Activity arrancar() {
        Activity actual = Robolectric.buildActivity(Splash.class).setup().get();
        for (int pantallas = 0; pantallas < 10; pantallas++) {
            idle();
            imprimir(actual);
            Intent siguiente = shadowOf(actual).getNextStartedActivity();
            if (siguiente == null || siguiente.getComponent() == null) {
                break;
            }
            actual = Robolectric.buildActivity(clase(siguiente), siguiente).setup().get();
        }
        return actual;
    }

    static void imprimir(Activity activity) {
        System.out.println("== Pantalla: " + activity.getClass().getName());
        System.out.println("   textos: " + textos(activity.getWindow().getDecorView()));
        Dialog dialogo = ShadowDialog.getLatestDialog();
        if (dialogo != null && dialogo.isShowing()) {
            System.out.println("   dialogo: " + textos(dialogo.getWindow().getDecorView()));
        }
    }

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
}
