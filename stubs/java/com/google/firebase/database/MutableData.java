// Stand-in for com.google.firebase.database.MutableData (Firebase Realtime Database): the value
// a transaction handler reads and replaces.
package com.google.firebase.database;

public class MutableData {

    Object valor;

    MutableData(Object valor) {
        this.valor = valor;
    }

    public Object getValue() {
        return FirebaseDatabase.copia(valor);
    }

    public void setValue(Object value) {
        valor = FirebaseDatabase.normalizar(value, System.currentTimeMillis());
    }
}
