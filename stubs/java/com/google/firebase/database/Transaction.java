// Stand-in for com.google.firebase.database.Transaction (Firebase Realtime Database): the
// handler of DatabaseReference.runTransaction and its commit or abort result.
package com.google.firebase.database;

public class Transaction {

    public interface Handler {

        Result doTransaction(MutableData currentData);

        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }

    public static class Result {

        final boolean confirmar;
        final MutableData datos;

        private Result(boolean confirmar, MutableData datos) {
            this.confirmar = confirmar;
            this.datos = datos;
        }
    }

    public static Result success(MutableData resultData) {
        return new Result(true, resultData);
    }

    public static Result abort() {
        return new Result(false, null);
    }
}
