// Stand-in for com.google.firebase.database.DataSnapshot (Firebase Realtime Database): the value
// at a place of the in-process tree at one moment. Whole numbers read as Long, fractions as
// Double; getValue(Class) fills a bean's public fields by key name.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final DatabaseReference ref;
    private final Object valor;

    DataSnapshot(DatabaseReference ref, Object valor) {
        this.ref = ref;
        this.valor = valor;
    }

    public String getKey() {
        return ref.getKey();
    }

    public boolean exists() {
        return valor != null;
    }

    /** A String, Boolean, Long, Double or Map (a fresh copy), or null when nothing is here. */
    public Object getValue() {
        return FirebaseDatabase.copia(valor);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) convertir(valor, valueType);
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(ref.child(path), FirebaseDatabase.valorEn(valor, FirebaseDatabase.partir(path)));
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    /** The children in key order. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> hijos = new ArrayList<>();
        if (valor instanceof Map)
            for (Map.Entry<?, ?> e : ((Map<?, ?>) valor).entrySet())
                hijos.add(new DataSnapshot(ref.child((String) e.getKey()), e.getValue()));
        return hijos;
    }

    private static Object convertir(Object v, Class<?> tipo) {
        if (v == null) return null;
        if (tipo.isInstance(v)) return v;
        if (tipo == boolean.class && v instanceof Boolean) return v;
        if (tipo == int.class && v instanceof Number) return ((Number) v).intValue();
        if (v instanceof Map && !tipo.isPrimitive() && !tipo.getName().startsWith("java."))
            return llenar((Map<?, ?>) v, tipo);
        throw new DatabaseException("Failed to convert a value of type " + v.getClass().getName() + " to " + tipo.getName());
    }

    /** A new bean of the class with each key put in its public field. */
    private static Object llenar(Map<?, ?> mapa, Class<?> tipo) {
        try {
            Constructor<?> constructor = tipo.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();
            for (Map.Entry<?, ?> e : mapa.entrySet()) {
                String nombre = (String) e.getKey();
                Field campo;
                try {
                    campo = tipo.getField(nombre);
                } catch (NoSuchFieldException sinCampo) {
                    continue; // like Firebase, a key the class has no place for is left out
                }
                if (!Modifier.isStatic(campo.getModifiers()))
                    campo.set(bean, convertir(e.getValue(), campo.getType()));
            }
            return bean;
        } catch (DatabaseException e) {
            throw e;
        } catch (Exception e) {
            throw new DatabaseException("Cannot fill a " + tipo.getName() + ": " + e);
        }
    }
}
