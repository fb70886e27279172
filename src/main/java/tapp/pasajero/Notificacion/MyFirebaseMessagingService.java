/*
 * Receives Firebase Cloud Messaging callbacks. Incoming messages are only written to the log, and
 * new tokens go to CmdNoti.actualizarTokenDevice. displayNotification posts a high-priority
 * notification that opens Splash when tapped.
 */
package tapp.pasajero.Notificacion;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import tapp.pasajero.Comandos.CmdNoti;
import tapp.pasajero.R;
import tapp.pasajero.Splash;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FCM Service";
    /**
     * The same id is used for every notify call, so a new notification replaces one that is still
     * shown instead of adding a second.
     */
    int notificationID = 1;

    /**
     * Only logs the message and shows nothing. getNotification() is null for data-only messages,
     * so the body, title and color lines are skipped for those.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Handle FCM messages here.
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        // The same null check is repeated below because logging getFrom and the other fields does
        // not depend on it.
        if (remoteMessage.getNotification() != null)
            Log.d(TAG, "Notification Message Body: " + remoteMessage.getNotification().getBody());
        Log.d(TAG, "Notification Message Body2" + remoteMessage.getFrom());
        Log.d(TAG, "Notification Message Body3" + remoteMessage.getTo());
        Log.d(TAG, "Notification Message Body4" + remoteMessage.getData());
        Log.d(TAG, "Notification Message Body5" + remoteMessage.getMessageId());
        Log.d(TAG, "Notification Message Body6" + remoteMessage.getMessageType());
        Log.d(TAG, "Notification Message Body7" + remoteMessage.getCollapseKey());
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Notification Message Body: " + remoteMessage.getNotification().getTitle());
            Log.d(TAG, "Notification Message Body: " + remoteMessage.getNotification().getColor());
        }
    }

    @Override
    public void onNewToken(String token) {

        // As in onTokenRefresh elsewhere, the token itself is not logged.
        Log.d(TAG, "Refreshed token");

        CmdNoti.actualizarTokenDevice(token);
    }

    protected void displayNotification(String mensaje) {

        Intent intent = new Intent(this, Splash.class);
        // Splash receives the notification id as the extra "notificationID", which is 1 unless the
        // field is changed.
        intent.putExtra("notificationID", notificationID);
        // Request code 0 with flags 0 returns any existing matching PendingIntent unchanged, which
        // is fine here because the extras are always the same.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                0);

        NotificationManager nm = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        // String concatenation turns a null mensaje into the text "null" rather than throwing.
        String aux = "" + mensaje;

        // setAutoCancel removes the notification when it is tapped. The vibration pattern
        // alternates wait and vibrate times in milliseconds: wait 100, vibrate 250, wait 100,
        // vibrate 500.
        Notification notif = new NotificationCompat.Builder(this)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setContentTitle("PasajeroApp")
                .setContentText(aux)
                .setSmallIcon(R.drawable.icono_ic_launcher_noti)
                .setVibrate(new long[]{100, 250, 100, 500})
                .setPriority(Notification.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .build();

        // Posting under notificationID replaces any notification this service posted earlier.
        nm.notify(notificationID, notif);
    }
}
