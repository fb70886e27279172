package tapp.pasajero;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Starts the app as Android does, at its launcher activity Splash, on the seed data of stubs/, and
 * prints each screen it reaches: the activity, its visible texts and the open dialog.
 */
public class Arranque extends AppTest {

    @Test
    public void primerArranqueLlegaAlIngreso() {
        assertEquals(MainActivity.class, arrancar().get().getClass());
    }
}
