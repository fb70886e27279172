// Stand-in for com.google.firebase.auth.FirebaseUser (Firebase Authentication): the account
// that FirebaseAuth, the in-memory sign-in stand-in, keeps for an email.
package com.google.firebase.auth;

public class FirebaseUser {

    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
