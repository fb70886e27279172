/*
 * Runs as a started, unbound service that marks the shared Modelo as running and keeps a local
 * SQLite record of each order's notification state. notificacionOrden reduces an order to its id,
 * estado and first notification. selectDatos then reads the Notification table for that order id
 * and hands off to updateOrden when a stored row exists, or to insertOrden when none does. The
 * open database lives in the shared miDB field: abrirCone sets it, cerrarCone closes it, and every
 * database method pairs the two itself. notifficacion separately posts a system notification that
 * opens NewHomeNav.
 */
package tapp.pasajero;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;


import tapp.pasajero.Clases.Conexion;
import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Clases.Servicio;
import tapp.pasajero.Comandos.CmdOrden;
import tapp.pasajero.home.NewHomeNav;

public class MiService extends Service {
    private static final String TAG = "EjemploServicio";
    Conexion con;
    Context context;
    int idm;
    SQLiteDatabase miDB;
        private FirebaseAuth mAuth = FirebaseAuth.getInstance();
        private FirebaseAuth.AuthStateListener mAuthListener;
        Modelo modelo = Modelo.getInstance();
        CmdOrden comandoP= new CmdOrden();

        int datoss = 0;

        @Override
        public void onCreate() {
            super.onCreate();
            Log.d(TAG, "El servicio se ha creado");


        }


        @Override
        public void onStart(Intent intent, int startid) {
            super.onStart(intent,startid);

        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public void onDestroy() {


        }



        /**
         * Sets appcerradaAbierta on every start request. START_STICKY asks Android to recreate the
         * service after killing it; onStartCommand then runs again with a null intent, which is
         * harmless here because the intent is never read.
         */
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {

            Log.v("iniciado MiService", " iniciado MiService");
            modelo.appcerradaAbierta=true;
            return START_STICKY;
        }



    /**
     * Only the first entry of orden.notificaciones is used. With an empty list, txt and timestamp
     * stay empty strings and the row is still written with the new estado; for example, estado 3
     * with no notifications is stored as "3", "", "".
     */
    public void notificacionOrden(Servicio orden) {
        String txt="", timestamp="";

    if(orden.notificaciones.size()!=0){
        txt = orden.notificaciones.get(0).getTexto();
        timestamp =""+orden.notificaciones.get(0).getTimestamp();
    }

        String estadoO =""+ orden.getEstado();
        String idOrden = orden.getId();
        // Only the database work is guarded: an exception from selectDatos is logged and dropped,
        // so the caller cannot tell whether the row was saved.
        try{

            selectDatos(idOrden,estadoO,txt,timestamp);

        }
        catch (Exception ex){
            Log.v("exeptions", "exeptions"+ex);
        }

    }

    /**
     * The notification shows titulo as its title and estado as its text. Posting again with the
     * same id replaces the earlier notification.
     */
    public void notifficacion(int id, String estado, String txt, String titulo){
        Log.v("android", "ENTROOOOOOOOO1  Notificacion");
        Uri sonidoFire= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Intent intent = new Intent(getApplicationContext(),NewHomeNav.class);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        NotificationManager manager;
        Notification miNotificacion;
        manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The vibration pattern waits 100 ms, vibrates 250 ms, pauses 100 ms, then vibrates 500
        // ms. Auto-cancel dismisses the notification when it is tapped.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this)
                        .setContentIntent(pendingIntent)
                        .setContentTitle(""+titulo)
                        .setContentText(""+estado)
                        .setSmallIcon(R.drawable.icononotificacion)
                        .setVibrate(new long[] {100, 250, 100, 500})
                        .setSound(sonidoFire)
                        .setAutoCancel(true);

        miNotificacion = builder.build();




        manager.notify(id, miNotificacion);

    }





        /**
         * Creates a new Conexion and writable handle on each call and overwrites both fields, so
         * the previous handle must already be closed through cerrarCone.
         */
        public void abrirCone(){
            con = new Conexion(this);
            miDB = con.getWritableDatabase();
        }
        /**
         * Closes whatever miDB holds. If abrirCone has not run yet, miDB is null and this throws
         * NullPointerException.
         */
        public void cerrarCone(){
            miDB.close();
        }
        /**
         * Looks up stored rows for the order id, closes the cursor and this connection, then
         * updates them or inserts a first row, each on its own connection. Columns
         * are read by position from SELECT *, so they follow the table's column order: id, order
         * id, estado, mensaje, timestamp.
         */
        public void selectDatos(String id, String estado, String txt, String timestamp) {

            abrirCone();

           // The ? placeholder binds the order id as an argument instead of splicing it into the
           // SQL. Ascending Id_Notification order makes the last row visited the newest.
           String     datosver="SELECT " + " * " + " FROM " + "Notification WHERE id_notificacionO = ?"
                   + " ORDER BY " + "Id_Notification" + " ASC";

            Cursor cursor = miDB.rawQuery(datosver, new String[]{""+id});
            if (cursor.moveToFirst()) {
                //We move the cursor and we get the information we want to show
                int idnota;
                String idServicio;
                String estadoGuardado;
                String txtGuardado;
                String timestampGuardado;

                // Each pass overwrites the locals, so after the loop they hold the last row; for
                // example, rows with Id_Notification 3 and 7 leave idnota at 7.
                do {
                    idnota = cursor.getInt(0);
                    idServicio = cursor.getString(1);
                    estadoGuardado = cursor.getString(2);
                    txtGuardado = cursor.getString(3);
                    timestampGuardado = cursor.getString(4);
                    Log.v("cantms", "cantms "+idm);
                } while (cursor.moveToNext());
                // Cursor and connection are closed before writing because insertOrden and
                // updateOrden call abrirCone, which overwrites miDB and would leave this handle
                // unclosed.
                cursor.close();
                cerrarCone();

                // Only the last row read decides between update and insert
                if(idnota>0){
                    updateOrden( id,estado, txt, timestamp, idnota,idServicio,estadoGuardado,txtGuardado,timestampGuardado);

                    Log.v("esta", "esta");
                }
                else{
                    insertOrden(id,estado, txt, timestamp);
                }
            }
            else{
                cursor.close();
                cerrarCone();
                // Cerrar conexión
                insertOrden(id,estado, txt, timestamp);
            }

        }

        /**
         * Stores the order id as text, along with the new state; Id_Notification is not put here.
         * insert returns the new row id, or -1 on failure, and that result only decides which log
         * line is written.
         */
        public void insertOrden(String idServicio, String estado, String txt, String timestamp){
            abrirCone();
            ContentValues val = new ContentValues();
            val.put("id_notificacionO", ""+idServicio);
            val.put("estado", estado);
            val.put("mensaje", txt);
            val.put("timestamp", timestamp);


            long resultado = miDB.insert("Notification", null, val);
            if(resultado>0){
                Log.v("orden","ordenok");

            }
            else{
                Log.v("grave","gravegrave");
            }
            cerrarCone();


        }


        /**
         * The WHERE clause matches on id_notificacionO, so every stored row for the order gets the
         * new estado, mensaje and timestamp, not only the row at idnota. update returns how many
         * rows changed, so 0 means no row matched.
         */
        public void updateOrden(String id, String estado, String txt, String timestamp, int idnota, String idServicio, String estadoGuardado, String txtGuardado, String timestampGuardado){

            abrirCone();

            ContentValues val = new ContentValues();

            val.put("estado", estado);
            val.put("mensaje", txt);
            val.put("timestamp", timestamp);


            long resultado = miDB.update("Notification", val, "id_notificacionO"+"= ?", new String[]{""+id});



            if(resultado>0){
                Log.v("orden","ordenok");
            }
            else{
                Log.v("grave","grave U grave");
            }
            cerrarCone();

        }

    }
