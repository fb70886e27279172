// Stand-in for com.google.firebase.storage.FirebaseStorage (Cloud Storage for Firebase, a file
// server not reachable here): hands out references to paths; no file is stored.
package com.google.firebase.storage;

public class FirebaseStorage {

    private static FirebaseStorage instancia;

    private FirebaseStorage() {
    }

    public static synchronized FirebaseStorage getInstance() {
        if (instancia == null) {
            instancia = new FirebaseStorage();
        }
        return instancia;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }
}
