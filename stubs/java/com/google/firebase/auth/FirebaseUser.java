// Stand-in for com.google.firebase.auth.FirebaseUser (Firebase Authentication): the account
// that FirebaseAuth, the in-memory sign-in stand-in, keeps for an email.
package com.google.firebase.auth;

public class FirebaseUser {

    private final String uid;
    private final String email;

    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }
}
