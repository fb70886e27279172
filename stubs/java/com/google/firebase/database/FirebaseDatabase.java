// Stand-in for com.google.firebase.database.FirebaseDatabase (Firebase Realtime Database, not
// served here): a small working database in the app's process. One tree of values per process
// (maps of String keys down to Long, Double, String and Boolean leaves), loaded on first use from
// a seed JSON file (system property "firebase.seed", else stubs/firebase-seed.json under the
// working directory). Every write replaces the changed maps with new ones, so a snapshot keeps the
// values it was taken with. Listener callbacks are posted to the main looper after the call that
// caused them returns; every lasting listener whose reference or query shows a different value
// after a write hears it.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static final FirebaseDatabase instancia = new FirebaseDatabase();

    /** Firebase's key order: keys that are 32-bit integers first, by number, then the rest as text. */
    static final Comparator<String> ORDEN_CLAVES = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer x = entero(a), y = entero(b);
            if (x != null && y != null) return x.compareTo(y);
            if (x != null) return -1;
            if (y != null) return 1;
            return a.compareTo(b);
        }
    };

    private static final String CARACTERES_CLAVE =
            "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    private static Object raiz;
    private static boolean cargada;
    private static final List<Registro> registros = new ArrayList<>();
    private static long ultimoTiempoClave;
    private static long contadorClaves;

    /** A listener attached to a reference or query, with the value it last heard. */
    private static class Registro {
        final Query consulta;
        final Object oyente;
        Object vista;
        boolean activo = true;

        Registro(Query consulta, Object oyente) {
            this.consulta = consulta;
            this.oyente = oyente;
        }
    }

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return instancia;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(Collections.<String>emptyList());
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(partir(path));
    }

    /** Test hook: drops the tree (the seed loads again on next use) and every listener. */
    public static synchronized void resetForTests() {
        raiz = null;
        cargada = false;
        for (Registro r : registros) r.activo = false;
        registros.clear();
    }

    // ---------------------------------------------------------------- paths and values

    static List<String> partir(String ruta) {
        List<String> partes = new ArrayList<>();
        for (String parte : ruta.split("/")) {
            if (parte.isEmpty()) continue;
            validarClave(parte);
            partes.add(parte);
        }
        return partes;
    }

    static List<String> unir(List<String> a, List<String> b) {
        List<String> r = new ArrayList<>(a);
        r.addAll(b);
        return r;
    }

    private static void validarClave(String clave) {
        if (clave.isEmpty() || clave.matches(".*[/.#$\\[\\]].*"))
            throw new DatabaseException("Invalid key: " + clave + " (may not be empty or contain / . # $ [ ])");
    }

    private static Integer entero(String s) {
        if (!s.matches("-?(0|[1-9][0-9]{0,9})")) return null;
        long n = Long.parseLong(s);
        return n >= Integer.MIN_VALUE && n <= Integer.MAX_VALUE ? (int) n : null;
    }

    /** The value under ruta inside nodo, or null. */
    static Object valorEn(Object nodo, List<String> ruta) {
        for (String parte : ruta) {
            if (!(nodo instanceof Map)) return null;
            nodo = ((Map<?, ?>) nodo).get(parte);
        }
        return nodo;
    }

    /** A new tree equal to nodo with valor put under ruta; empty maps disappear. */
    @SuppressWarnings("unchecked")
    private static Object poner(Object nodo, List<String> ruta, int i, Object valor) {
        if (i == ruta.size()) return valor;
        TreeMap<String, Object> copia = nodo instanceof Map
                ? new TreeMap<>((SortedMap<String, Object>) nodo) : new TreeMap<String, Object>(ORDEN_CLAVES);
        Object hijo = poner(copia.get(ruta.get(i)), ruta, i + 1, valor);
        if (hijo == null) copia.remove(ruta.get(i));
        else copia.put(ruta.get(i), hijo);
        return copia.isEmpty() ? null : copia;
    }

    /**
     * Turns a value the app writes into the tree's form: whole numbers to Long, fractions to
     * Double, maps to sorted maps without null children, ServerValue.TIMESTAMP to ahora.
     */
    static Object normalizar(Object valor, long ahora) {
        if (valor == null || valor instanceof String || valor instanceof Boolean) return valor;
        if (valor instanceof Number) {
            if (!(valor instanceof Double || valor instanceof Float)) return ((Number) valor).longValue();
            double d = ((Number) valor).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9.0e18 ? (Object) (long) d : (Object) d;
        }
        if (valor instanceof Map) {
            Map<?, ?> mapa = (Map<?, ?>) valor;
            if (mapa.size() == 1 && "timestamp".equals(mapa.get(".sv"))) return ahora;
            TreeMap<String, Object> arbol = new TreeMap<>(ORDEN_CLAVES);
            for (Map.Entry<?, ?> e : mapa.entrySet()) {
                if (!(e.getKey() instanceof String)) throw new DatabaseException("Invalid key: " + e.getKey());
                validarClave((String) e.getKey());
                Object hijo = normalizar(e.getValue(), ahora);
                if (hijo != null) arbol.put((String) e.getKey(), hijo);
            }
            return arbol.isEmpty() ? null : arbol;
        }
        throw new DatabaseException("Cannot store a value of type " + valor.getClass().getName());
    }

    /** A copy of a tree value that the caller may change freely. */
    static Object copia(Object valor) {
        if (!(valor instanceof Map)) return valor;
        Map<String, Object> r = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) valor).entrySet()) r.put((String) e.getKey(), copia(e.getValue()));
        return r;
    }

    /** A push key: 8 characters of time then 12 of a counter, so keys sort in creation order. */
    static synchronized String nuevaClave() {
        ultimoTiempoClave = Math.max(ultimoTiempoClave, System.currentTimeMillis());
        contadorClaves++;
        return codificar(ultimoTiempoClave, 8) + codificar(contadorClaves, 12);
    }

    private static String codificar(long n, int largo) {
        char[] c = new char[largo];
        for (int i = largo - 1; i >= 0; i--, n >>>= 6) c[i] = CARACTERES_CLAVE.charAt((int) (n & 63));
        return new String(c);
    }

    // ---------------------------------------------------------------- the tree

    private static void cargar() {
        if (cargada) return;
        cargada = true;
        File semilla = new File(System.getProperty("firebase.seed", "stubs/firebase-seed.json"));
        if (!semilla.exists()) return;
        try {
            String texto = new String(Files.readAllBytes(semilla.toPath()), StandardCharsets.UTF_8);
            raiz = normalizar(desdeJson(new JSONObject(texto)), System.currentTimeMillis());
        } catch (Exception e) {
            throw new DatabaseException("Cannot read the seed " + semilla + ": " + e);
        }
    }

    private static Object desdeJson(Object json) throws Exception {
        Map<String, Object> mapa = new LinkedHashMap<>();
        if (json instanceof JSONObject) {
            JSONObject objeto = (JSONObject) json;
            for (Iterator<String> claves = objeto.keys(); claves.hasNext(); ) {
                String clave = claves.next();
                mapa.put(clave, desdeJson(objeto.get(clave)));
            }
        } else if (json instanceof JSONArray) {
            JSONArray lista = (JSONArray) json;
            for (int i = 0; i < lista.length(); i++) mapa.put(String.valueOf(i), desdeJson(lista.get(i)));
        } else {
            return json == JSONObject.NULL ? null : json;
        }
        return mapa;
    }

    static synchronized Object leer(List<String> ruta) {
        cargar();
        return valorEn(raiz, ruta);
    }

    /** Applies every (path, value) change at once, then tells the listeners that see a difference. */
    static synchronized void escribir(Map<List<String>, Object> cambios) {
        cargar();
        long ahora = System.currentTimeMillis();
        Map<List<String>, Object> normalizados = new LinkedHashMap<>();
        for (Map.Entry<List<String>, Object> e : cambios.entrySet())
            normalizados.put(e.getKey(), normalizar(e.getValue(), ahora));
        for (Map.Entry<List<String>, Object> e : normalizados.entrySet())
            raiz = poner(raiz, e.getKey(), 0, e.getValue());
        for (Registro r : new ArrayList<>(registros)) {
            Object vista = r.consulta.vista(raiz);
            avisar(r, r.vista, vista, false);
            r.vista = vista;
        }
    }

    static synchronized void agregarOyente(Query consulta, Object oyente, boolean unaVez) {
        cargar();
        Registro r = new Registro(consulta, oyente);
        r.vista = consulta.vista(raiz);
        if (!unaVez) registros.add(r);
        avisar(r, null, r.vista, true);
    }

    static synchronized void quitarOyente(Query consulta, Object oyente) {
        for (Iterator<Registro> it = registros.iterator(); it.hasNext(); ) {
            Registro r = it.next();
            if (r.oyente == oyente && r.consulta.mismaConsulta(consulta)) {
                r.activo = false;
                it.remove();
            }
        }
    }

    /** Posts to the main looper what the listener must hear when its view goes from antes to ahora. */
    @SuppressWarnings("unchecked")
    private static void avisar(final Registro r, Object antes, Object ahora, boolean inicial) {
        DatabaseReference ref = r.consulta.getRef();
        if (r.oyente instanceof ValueEventListener) {
            if (!inicial && Objects.equals(antes, ahora)) return;
            final ValueEventListener oyente = (ValueEventListener) r.oyente;
            final DataSnapshot foto = new DataSnapshot(ref, ahora);
            enMain(r, new Runnable() { public void run() { oyente.onDataChange(foto); } });
            return;
        }
        final ChildEventListener oyente = (ChildEventListener) r.oyente;
        Map<String, Object> viejos = antes instanceof Map ? (Map<String, Object>) antes : Collections.<String, Object>emptyMap();
        Map<String, Object> nuevos = ahora instanceof Map ? (Map<String, Object>) ahora : Collections.<String, Object>emptyMap();
        for (Map.Entry<String, Object> e : viejos.entrySet()) {
            if (nuevos.containsKey(e.getKey())) continue;
            final DataSnapshot foto = new DataSnapshot(ref.child(e.getKey()), e.getValue());
            enMain(r, new Runnable() { public void run() { oyente.onChildRemoved(foto); } });
        }
        String previo = null;
        for (Map.Entry<String, Object> e : nuevos.entrySet()) {
            final DataSnapshot foto = new DataSnapshot(ref.child(e.getKey()), e.getValue());
            final String anterior = previo;
            if (!viejos.containsKey(e.getKey()))
                enMain(r, new Runnable() { public void run() { oyente.onChildAdded(foto, anterior); } });
            else if (!viejos.get(e.getKey()).equals(e.getValue()))
                enMain(r, new Runnable() { public void run() { oyente.onChildChanged(foto, anterior); } });
            previo = e.getKey();
        }
    }

    private static void enMain(final Registro r, final Runnable aviso) {
        enMain(new Runnable() {
            @Override
            public void run() {
                if (r.activo) aviso.run();
            }
        });
    }

    static void enMain(Runnable aviso) {
        new Handler(Looper.getMainLooper()).post(aviso);
    }

    static Map<List<String>, Object> cambio(List<String> ruta, Object valor) {
        Map<List<String>, Object> cambios = new LinkedHashMap<>();
        cambios.put(ruta, valor);
        return cambios;
    }
}
