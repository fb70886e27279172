// Stand-in for com.google.firebase.auth.FirebaseAuth (Firebase Authentication, a sign-in
// service not served here): email and password accounts kept in memory for the process, one
// signed-in user, and auth state listeners. Results and listener calls come on the main looper.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Keeps email accounts in a process-wide map keyed by trimmed lowercase email, with one signed-in
 * user; registration and sign-in are posted to the main looper, where they set the user, notify
 * listeners and then complete their task.
 */
public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth);
    }

    private static FirebaseAuth instancia;

    private final Map<String, Cuenta> cuentas = new HashMap<>();
    private final List<AuthStateListener> oyentes = new ArrayList<>();
    private FirebaseUser usuarioActual;
    private final SecureRandom azar = new SecureRandom();

    private static class Cuenta {
        final FirebaseUser usuario;
        final String clave;

        Cuenta(FirebaseUser usuario, String clave) {
            this.usuario = usuario;
            this.clave = clave;
        }
    }

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instancia == null) {
            instancia = new FirebaseAuth();
        }
        return instancia;
    }

    /** Drops every account, listener and the signed-in user (tests share one process). */
    public static synchronized void resetForTests() {
        FirebaseAuth auth = getInstance();
        auth.cuentas.clear();
        auth.oyentes.clear();
        auth.usuarioActual = null;
    }

    public FirebaseUser getCurrentUser() {
        return usuarioActual;
    }

    /** Creates the account and signs it in; an email already registered fails. */
    public Task<AuthResult> createUserWithEmailAndPassword(@NonNull final String email, @NonNull final String password) {
        // Unlike Firebase, this stub takes any password, even an empty one, and any email text,
        // and keeps accounts in memory only, so none outlive the process.
        final TaskCompletionSource<AuthResult> fuente = new TaskCompletionSource<>();
        enPrincipal(new Runnable() {
            @Override
            public void run() {
                String llaveCuenta = llave(email);
                if (cuentas.containsKey(llaveCuenta)) {
                    // Failures are plain FirebaseAuthException with a message, where Firebase uses
                    // subclasses such as FirebaseAuthUserCollisionException.
                    fuente.setException(new FirebaseAuthException("La cuenta " + email + " ya existe"));
                    return;
                }
                FirebaseUser usuario = new FirebaseUser(nuevoUid());
                cuentas.put(llaveCuenta, new Cuenta(usuario, password));
                entrar(usuario);
                fuente.setResult(new AuthResult());
            }
        });
        return fuente.getTask();
    }

    /** Signs in an existing account; an unknown email or a wrong password fails. */
    public Task<AuthResult> signInWithEmailAndPassword(@NonNull final String email, @NonNull final String password) {
        final TaskCompletionSource<AuthResult> fuente = new TaskCompletionSource<>();
        enPrincipal(new Runnable() {
            @Override
            public void run() {
                Cuenta cuenta = cuentas.get(llave(email));
                if (cuenta == null) {
                    fuente.setException(new FirebaseAuthException("No hay cuenta con el correo " + email));
                    return;
                }
                if (!cuenta.clave.equals(password)) {
                    fuente.setException(new FirebaseAuthException("Contraseña incorrecta"));
                    return;
                }
                entrar(cuenta.usuario);
                fuente.setResult(new AuthResult());
            }
        });
        return fuente.getTask();
    }

    public void signOut() {
        if (usuarioActual == null) {
            return;
        }
        usuarioActual = null;
        enPrincipal(new Runnable() {
            @Override
            public void run() {
                avisar();
            }
        });
    }

    /** The listener hears the present state once it is added, then every sign-in and sign-out. */
    public void addAuthStateListener(@NonNull final AuthStateListener listener) {
        oyentes.add(listener);
        enPrincipal(new Runnable() {
            @Override
            public void run() {
                if (oyentes.contains(listener)) {
                    listener.onAuthStateChanged(FirebaseAuth.this);
                }
            }
        });
    }

    public void removeAuthStateListener(@NonNull AuthStateListener listener) {
        oyentes.remove(listener);
    }

    private void entrar(FirebaseUser usuario) {
        usuarioActual = usuario;
        avisar();
    }

    private void avisar() {
        for (AuthStateListener oyente : new ArrayList<>(oyentes)) {
            if (oyentes.contains(oyente)) {
                oyente.onAuthStateChanged(this);
            }
        }
    }

    private static String llave(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }

    private String nuevoUid() {
        String letras = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        while (true) {
            StringBuilder uid = new StringBuilder();
            for (int i = 0; i < 28; i++) {
                uid.append(letras.charAt(azar.nextInt(letras.length())));
            }
            boolean usado = false;
            for (Cuenta c : cuentas.values()) {
                if (c.usuario.getUid().contentEquals(uid)) {
                    usado = true;
                }
            }
            if (!usado) {
                return uid.toString();
            }
        }
    }

    private static void enPrincipal(Runnable tarea) {
        new Handler(Looper.getMainLooper()).post(tarea);
    }
}
