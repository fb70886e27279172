// Stand-in for com.google.firebase.database.DatabaseError (Firebase Realtime Database). The
// in-process database never fails a read or a write, so it hands callers a null error.
package com.google.firebase.database;

public class DatabaseError {

    private DatabaseError() {
    }
}
