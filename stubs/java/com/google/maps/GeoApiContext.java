// Stand-in for com.google.maps.GeoApiContext (Google Maps web services client; the web service
// can't be reached here): keeps the settings the code gives. The stand-in DirectionsApi computes
// routes here and makes no call, so none of them changes a result.
package com.google.maps;

import java.util.concurrent.TimeUnit;

public class GeoApiContext {

    String apiKey;
    int limiteConsultas;
    long esperaConexion;
    long esperaLectura;
    long esperaEscritura;

    public GeoApiContext() {
    }

    public GeoApiContext setApiKey(String apiKey) {
        this.apiKey = apiKey;
        return this;
    }

    public GeoApiContext setQueryRateLimit(int maxQps) {
        limiteConsultas = maxQps;
        return this;
    }

    public GeoApiContext setConnectTimeout(long timeout, TimeUnit unit) {
        esperaConexion = unit.toMillis(timeout);
        return this;
    }

    public GeoApiContext setReadTimeout(long timeout, TimeUnit unit) {
        esperaLectura = unit.toMillis(timeout);
        return this;
    }

    public GeoApiContext setWriteTimeout(long timeout, TimeUnit unit) {
        esperaEscritura = unit.toMillis(timeout);
        return this;
    }
}
