/*
 * Provides an unbound service that can raise one system notification per order held in the shared
 * Modelo. notifi walks modelo.getOrdenes() and passes each order's consecutive number, destination
 * and list index to notifficacion. That method builds a notification opening NewHomeNav, using the
 * index as both notification id and PendingIntent request code. Creating the service only logs;
 * destroying it shows a toast.
 */
package tapp.pasajero;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Comandos.CmdOrden;
import tapp.pasajero.home.NewHomeNav;

public class ServiceBoot extends Service {
    private static final String TAG = "EjemploServicio";
    Modelo modelo = Modelo.getInstance();
    CmdOrden comandoP= new CmdOrden();


        @Override
        public void onCreate() {
            super.onCreate();
            Log.v("servicio" ,"iniciado ServiceBoot");


        }


        @Override
        public void onDestroy() {
            super.onDestroy();
            Toast.makeText(this, "Servicio destruido ServiceBoot",Toast.LENGTH_LONG).show();
        }


        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }


        /**
         * Uses the list position as the id, so orders 0 to n-1 each get their own notification,
         * and a second call replaces them rather than adding more.
         */
        public void notifi() {
            for(int i=0;i<modelo.getOrdenes().size();i++) {
                String cosecutivoOrden = modelo.getOrdenes().get(i).getCosecutivoOrden();
                String destino = modelo.getOrdenes().get(i).getDestino();
                String fechaEnDestino = "" + modelo.getOrdenes().get(i).getFechaEnDestino();
                notifficacion(fechaEnDestino, i,cosecutivoOrden,destino);
            }
        }

    /**
     * The fechaEnDestino parameter is not shown. The title is cosecutivoOrden and the text is destino.
     */
    public void notifficacion(String fechaEnDestino, int id, String cosecutivoOrden,String destino){
        Log.v("android", "ENTROOOOOOOOO1  Notificacion");
        Uri sonidoFire= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Intent intent = new Intent(this,NewHomeNav.class);
        intent.putExtra("vistaPosicion","dos");
        intent.putExtra("notificationID",id);
        // Distinct request codes keep each order's PendingIntent separate. With one shared code
        // and flags 0, Android would hand back the first PendingIntent, extras included, for every
        // order, because extras are ignored when matching.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent, 0);
        NotificationManager manager;
        Notification miNotificacion;
        manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this)
                        .setContentIntent(pendingIntent)
                        .setContentTitle(""+cosecutivoOrden)
                        .setContentText(""+destino)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setVibrate(new long[] {100, 250, 100, 500})
                        .setSound(sonidoFire);

        miNotificacion = builder.build();
        // Sets auto-cancel on the built notification, so tapping it dismisses it.
        miNotificacion.flags |= Notification.FLAG_AUTO_CANCEL;

        // One notification per id, so notifi leaves one for each order.
        manager.notify(id, miNotificacion);

    }
    }
