/*
 * Forwards each refreshed instance id token to CmdNoti.actualizarTokenDevice so the stored device
 * token follows the current one.
 */
package tapp.pasajero.Notificacion;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import tapp.pasajero.Comandos.CmdNoti;

public class FirebaseIDService extends FirebaseInstanceIdService {
    private static final String TAG = "FirebaseIDService";

    public static final String REGISTRATION_SUCCESS = "RegistrationSuccess";

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // Only a fixed message is logged, never the token value.
        Log.d(TAG, "Refreshed token");

        // Send the Instance ID token to the app's backend.
        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(final String token) {
        Log.d(TAG, "Refreshed2 token2");
        CmdNoti.actualizarTokenDevice(token);
    }

}
