// Stand-in for com.google.firebase.database.Query (Firebase Realtime Database): a place in the
// in-process tree, optionally narrowed by orderByChild(path).equalTo(value) to the children whose
// value at that path equals the given one. Listeners on it hear its matching children.
package com.google.firebase.database;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class Query {

    final List<String> ruta;
    private final List<String> ordenHijo;
    private final Object igualA;

    Query(List<String> ruta, List<String> ordenHijo, Object igualA) {
        this.ruta = ruta;
        this.ordenHijo = ordenHijo;
        this.igualA = igualA;
    }

    public Query orderByChild(String path) {
        return new Query(ruta, FirebaseDatabase.partir(path), null);
    }

    public Query equalTo(String value) {
        return new Query(ruta, ordenHijo, value);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.agregarOyente(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        FirebaseDatabase.agregarOyente(this, listener, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        FirebaseDatabase.agregarOyente(this, listener, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        FirebaseDatabase.quitarOyente(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        FirebaseDatabase.quitarOyente(this, listener);
    }

    DatabaseReference getRef() {
        return new DatabaseReference(ruta);
    }

    boolean mismaConsulta(Query otra) {
        return ruta.equals(otra.ruta) && Objects.equals(ordenHijo, otra.ordenHijo) && Objects.equals(igualA, otra.igualA);
    }

    /** What this query shows of the tree raiz: the value at its path, or its matching children. */
    Object vista(Object raiz) {
        Object valor = FirebaseDatabase.valorEn(raiz, ruta);
        if (igualA == null || !(valor instanceof Map)) return igualA == null ? valor : null;
        TreeMap<String, Object> hijos = new TreeMap<>(FirebaseDatabase.ORDEN_CLAVES);
        for (Map.Entry<?, ?> e : ((Map<?, ?>) valor).entrySet())
            if (igualA.equals(FirebaseDatabase.valorEn(e.getValue(), ordenHijo)))
                hijos.put((String) e.getKey(), e.getValue());
        return hijos.isEmpty() ? null : hijos;
    }
}
