// Stand-in for com.google.firebase.auth.FirebaseAuthException (Firebase Authentication): the
// failure of a sign-in or registration task of the in-memory FirebaseAuth stand-in.
package com.google.firebase.auth;

public class FirebaseAuthException extends Exception {

    public FirebaseAuthException(String mensaje) {
        super(mensaje);
    }
}
