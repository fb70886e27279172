// Stand-in for com.google.firebase.auth.AuthResult (Firebase Authentication): the result of a
// sign-in or registration task of the in-memory FirebaseAuth stand-in.
package com.google.firebase.auth;

public class AuthResult {

    AuthResult() {
    }
}
