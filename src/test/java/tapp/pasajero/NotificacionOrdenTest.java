/*
 * Calls MiService.notificacionOrden twice on the same order and reads the Notification table back
 * through Conexion. The first call inserts a row from the order's id and state and from its
 * message's text and timestamp. The second call, made after those values change, updates that row
 * instead of adding one. Around each call the test compares the number of open SQLite databases,
 * so a call that left one open fails.
 */
package tapp.pasajero;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import tapp.pasajero.Clases.Conexion;
import tapp.pasajero.Clases.Mensajes;
import tapp.pasajero.Clases.Servicio;

/** MiService.notificacionOrden keeps one SQLite row per order and closes the databases it opens. */
public class NotificacionOrdenTest extends AppTest {

    @Test
    public void guardaUnaFilaPorOrdenYLaActualiza() {
        MiService servicio = Robolectric.setupService(MiService.class);
        // A new Servicio starts with estado NoAsignado, which is what the first row shows.
        Servicio orden = new Servicio();
        orden.id = "orden1";
        Mensajes mensaje = new Mensajes();
        mensaje.setId("m1");
        mensaje.setTexto("Buscando conductor");
        mensaje.setTimestamp(1000L);
        orden.notificaciones.add(mensaje);

        // Counted before the call; an equal count afterwards means every database the call opened
        // was closed again.
        int abiertas = abiertas();
        servicio.notificacionOrden(orden);
        assertEquals(abiertas, abiertas());
        assertEquals("orden1|NoAsignado|Buscando conductor|1000", filas(servicio));

        orden.estado = "Asignado";
        mensaje.setTexto("Conductor asignado");
        mensaje.setTimestamp(2000L);
        servicio.notificacionOrden(orden);
        assertEquals(abiertas, abiertas());
        assertEquals("orden1|Asignado|Conductor asignado|2000", filas(servicio));
    }

    /** The SQLite databases open in the process: each call of the service closes what it opens. */
    private static int abiertas() {
        // getActiveDatabases is not public, so it is reached through ReflectionHelpers.
        return ReflectionHelpers.<List<?>>callStaticMethod(SQLiteDatabase.class, "getActiveDatabases").size();
    }

    private static String filas(MiService servicio) {
        SQLiteDatabase db = new Conexion(servicio).getReadableDatabase();
        Cursor c = db.rawQuery("SELECT id_notificacionO, estado, mensaje, timestamp FROM Notification", null);
        StringBuilder filas = new StringBuilder();
        while (c.moveToNext()) {
            // Rows are joined by newlines, so a second row for the same order would break the
            // exact match.
            if (filas.length() > 0) {
                filas.append("\n");
            }
            filas.append(c.getString(0)).append("|").append(c.getString(1)).append("|")
                    .append(c.getString(2)).append("|").append(c.getString(3));
        }
        c.close();
        db.close();
        return filas.toString();
    }
}
