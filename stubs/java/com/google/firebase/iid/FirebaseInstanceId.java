// Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase Instance ID, whose tokens
// come from Google's servers): one random token per install, kept for the process.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instancia;

    private final String token;

    private FirebaseInstanceId() {
        SecureRandom azar = new SecureRandom();
        String letras = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 64; i++) {
            sb.append(letras.charAt(azar.nextInt(letras.length())));
        }
        token = sb.toString();
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instancia == null) {
            instancia = new FirebaseInstanceId();
        }
        return instancia;
    }

    public String getToken() {
        return token;
    }

    /** A finished task; its listeners are called on the main looper. */
    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(new InstanceIdResult(token));
    }
}
