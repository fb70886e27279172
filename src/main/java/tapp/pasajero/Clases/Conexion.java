package tapp.pasajero.Clases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local SQLite database. Table Notification keeps, per order (id_notificacionO), the
 * last state, message and timestamp that MiService saw.
 */
public class Conexion extends SQLiteOpenHelper {

    private static final String NOMBRE_BD = "notificaciones.db";
    private static final int VERSION_BD = 1;

    public Conexion(Context context) {
        super(context, NOMBRE_BD, null, VERSION_BD);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Notification ("
                + "Id_Notification INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "id_notificacionO TEXT, "
                + "estado TEXT, "
                + "mensaje TEXT, "
                + "timestamp TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
