// Stand-in for com.google.firebase.database.DatabaseException (Firebase Realtime Database):
// thrown at once for a path, key or value that the database cannot store or convert.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    public DatabaseException(String message) {
        super(message);
    }
}
