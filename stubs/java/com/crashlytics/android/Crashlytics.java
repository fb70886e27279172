// Stand-in for com.crashlytics.android.Crashlytics (crash reports sent to a server not reached
// here): each static call writes a log line instead. Personal values (name, email, custom keys)
// are not written, only that they were set.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static void setUserIdentifier(String identifier) {
        Log.i(TAG, "usuario: " + identifier);
    }

    public static void setUserName(String name) {
        Log.i(TAG, "nombre de usuario puesto");
    }

    public static void setUserEmail(String email) {
        Log.i(TAG, "correo de usuario puesto");
    }

    public static void setString(String key, String value) {
        Log.i(TAG, "clave puesta: " + key);
    }
}
