// Stand-in for com.google.firebase.iid.FirebaseInstanceIdService (Firebase Instance ID): a
// Service whose onTokenRefresh hook runs each time the service is started, as the library
// starts it when the token is created or rotated.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
