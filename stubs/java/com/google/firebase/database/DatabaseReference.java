// Stand-in for com.google.firebase.database.DatabaseReference (Firebase Realtime Database): a
// path in the in-process tree that reads, writes, pushes and runs transactions. Writes apply at
// once; listeners and completion listeners hear them on the main looper.
package com.google.firebase.database;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(List<String> ruta) {
        super(ruta, null, null);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(FirebaseDatabase.unir(ruta, FirebaseDatabase.partir(pathString)));
    }

    /** A child under a new key that sorts after every key pushed before it; nothing is written. */
    public DatabaseReference push() {
        return child(FirebaseDatabase.nuevaClave());
    }

    public String getKey() {
        return ruta.isEmpty() ? null : ruta.get(ruta.size() - 1);
    }

    public void setValue(Object value) {
        setValue(value, null);
    }

    /** Replaces the value here; null removes it. */
    public void setValue(Object value, CompletionListener listener) {
        FirebaseDatabase.escribir(FirebaseDatabase.cambio(ruta, value));
        completar(listener);
    }

    public void removeValue() {
        setValue(null, null);
    }

    public void updateChildren(Map<String, Object> update) {
        updateChildren(update, null);
    }

    /** Writes each value at its key, which may be a path below this reference, all at once. */
    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        Map<List<String>, Object> cambios = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet())
            cambios.put(FirebaseDatabase.unir(ruta, FirebaseDatabase.partir(e.getKey())), e.getValue());
        FirebaseDatabase.escribir(cambios);
        completar(listener);
    }

    /**
     * On the main looper: runs the handler on the current value, writes its result when it
     * commits, then reports the value stored here to onComplete.
     */
    public void runTransaction(final Transaction.Handler handler) {
        final DatabaseReference ref = this;
        FirebaseDatabase.enMain(new Runnable() {
            @Override
            public void run() {
                final Transaction.Result resultado = handler.doTransaction(new MutableData(FirebaseDatabase.leer(ruta)));
                if (resultado.confirmar)
                    FirebaseDatabase.escribir(FirebaseDatabase.cambio(ruta, resultado.datos.valor));
                final DataSnapshot foto = new DataSnapshot(ref, FirebaseDatabase.leer(ruta));
                FirebaseDatabase.enMain(new Runnable() {
                    @Override
                    public void run() {
                        handler.onComplete(null, resultado.confirmar, foto);
                    }
                });
            }
        });
    }

    private void completar(final CompletionListener listener) {
        if (listener == null) return;
        final DatabaseReference ref = this;
        FirebaseDatabase.enMain(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(null, ref);
            }
        });
    }
}
