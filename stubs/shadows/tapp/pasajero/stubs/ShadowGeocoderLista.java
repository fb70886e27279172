// Stand-in for the answers of android.location.Geocoder, which come from the device's geocoding
// backend (Robolectric's own shadow gives a new Geocoder none): a Robolectric shadow answering
// from the address list stubs/geocoder-direcciones.json, read from the working directory.
// getFromLocationName: entries whose street, address line or feature name appears, as whole
// words, in the text (case and accents ignored), and whose city is named in the text too when the
// text has more than one comma-separated part; the longest match first. getFromLocation: the
// entries nearest the point, up to 50 km away, nearest first.
package tapp.pasajero.stubs;

import android.location.Address;
import android.location.Geocoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

@Implements(Geocoder.class)
public class ShadowGeocoderLista {

    static final String ARCHIVO = "stubs/geocoder-direcciones.json";
    static final double RADIO_MAXIMO_METROS = 50000;

    private static List<Entrada> entradas;

    private static class Entrada {
        String calle, numero, nombre, direccion, ciudad, departamento, pais;
        double lat, lng;

        Address comoAddress() {
            // Each Address gets the default locale rather than the locale the Geocoder was built
            // with, which Geocoder uses for its results.
            Address a = new Address(Locale.getDefault());
            a.setLatitude(lat);
            a.setLongitude(lng);
            a.setThoroughfare(calle);
            a.setSubThoroughfare(numero);
            a.setFeatureName(nombre);
            a.setAddressLine(0, direccion);
            a.setLocality(ciudad);
            a.setAdminArea(departamento);
            a.setCountryName(pais);
            return a;
        }
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        List<String> texto = palabras(locationName);

        Set<String> ciudadesNombradas = new LinkedHashSet<>();
        for (Entrada e : lista()) {
            if (contiene(texto, palabras(e.ciudad))) {
                ciudadesNombradas.add(e.ciudad);
            }
        }
        // A null locationName throws NullPointerException here, once the address list has been
        // read; Geocoder throws IllegalArgumentException for a null name.
        boolean variasPartes = locationName.contains(",");

        final List<Entrada> halladas = new ArrayList<>();
        final List<Integer> puntajes = new ArrayList<>();
        for (Entrada e : lista()) {
            int puntaje = 0;
            for (String campo : Arrays.asList(e.calle, e.direccion, e.nombre)) {
                List<String> p = palabras(campo);
                if (!p.isEmpty() && contiene(texto, p)) {
                    puntaje = Math.max(puntaje, p.size());
                }
            }
            if (puntaje == 0) {
                continue;
            }
            if (!ciudadesNombradas.contains(e.ciudad) && (variasPartes || !ciudadesNombradas.isEmpty())) {
                continue;
            }
            halladas.add(e);
            puntajes.add(puntaje);
        }

        List<Integer> orden = new ArrayList<>();
        for (int i = 0; i < halladas.size(); i++) {
            orden.add(i);
        }
        Collections.sort(orden, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return puntajes.get(b) - puntajes.get(a);
            }
        });

        List<Address> resultado = new ArrayList<>();
        for (int i : orden) {
            if (resultado.size() >= maxResults) {
                break;
            }
            resultado.add(halladas.get(i).comoAddress());
        }
        return resultado;
    }

    @Implementation
    protected List<Address> getFromLocation(final double latitude, final double longitude, int maxResults) throws IOException {
        // No range check is made on latitude or longitude, unlike Geocoder, which throws
        // IllegalArgumentException for a latitude outside -90 to 90 or a longitude outside -180 to
        // 180; here any pair is accepted and just gets the entries within 50 km, which is often
        // none.
        List<Entrada> cercanas = new ArrayList<>();
        for (Entrada e : lista()) {
            if (distancia(latitude, longitude, e.lat, e.lng) <= RADIO_MAXIMO_METROS) {
                cercanas.add(e);
            }
        }
        Collections.sort(cercanas, new Comparator<Entrada>() {
            @Override
            public int compare(Entrada a, Entrada b) {
                return Double.compare(distancia(latitude, longitude, a.lat, a.lng),
                        distancia(latitude, longitude, b.lat, b.lng));
            }
        });

        List<Address> resultado = new ArrayList<>();
        for (Entrada e : cercanas) {
            if (resultado.size() >= maxResults) {
                break;
            }
            resultado.add(e.comoAddress());
        }
        return resultado;
    }

    private static synchronized List<Entrada> lista() throws IOException {
        if (entradas == null) {
            try {
                String json = new String(Files.readAllBytes(new File(ARCHIVO).toPath()), StandardCharsets.UTF_8);
                JSONArray arr = new JSONObject(json).getJSONArray("direcciones");
                List<Entrada> leidas = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.getJSONObject(i);
                    Entrada e = new Entrada();
                    e.calle = o.optString("calle", null);
                    e.numero = o.optString("numero", null);
                    e.nombre = o.optString("nombre", null);
                    e.direccion = o.optString("direccion", null);
                    e.ciudad = o.optString("ciudad", null);
                    e.departamento = o.optString("departamento", null);
                    e.pais = o.optString("pais", null);
                    e.lat = o.getDouble("lat");
                    e.lng = o.getDouble("lng");
                    leidas.add(e);
                }
                entradas = leidas;
            } catch (JSONException ex) {
                throw new IOException("Lista de direcciones ilegible: " + ARCHIVO, ex);
            }
        }
        return entradas;
    }

    /** Lower-case words without accents: "Bogotá, Calle 26 #13-19" gives bogota calle 26 13 19. */
    private static List<String> palabras(String texto) {
        List<String> p = new ArrayList<>();
        if (texto == null) {
            return p;
        }
        String plano = Normalizer.normalize(texto, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT);
        for (String w : plano.split("[^a-z0-9]+")) {
            if (!w.isEmpty()) {
                p.add(w);
            }
        }
        return p;
    }

    /** Whether the words of parte appear in texto, together and in order. */
    private static boolean contiene(List<String> texto, List<String> parte) {
        if (parte.isEmpty()) {
            return false;
        }
        return Collections.indexOfSubList(texto, parte) >= 0;
    }

    /** Great-circle distance in metres (haversine). */
    private static double distancia(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000.0 * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }
}
