// Stand-in for com.google.maps.DirectionsApiRequest (Google Maps Directions web service, not
// reachable here): a small replacement that computes the answer here. Origin and destination
// are points (a LatLng or the text "lat,lng"); the result has one route of one leg: the distance
// along the great circle (haversine), the duration at a fixed city speed of 25 km/h, and an
// overview polyline of both ends in the standard encoded-polyline format. Any other text throws
// ApiException, as the service finds no route for it. The travel mode (driving is the only one)
// and the departure time change nothing here and are not kept. As the client's network call on
// Android, await() on the main thread throws NetworkOnMainThreadException; setCallback answers on
// a worker thread of its own, named "Directions".
package com.google.maps;

import com.google.maps.errors.ApiException;
import com.google.maps.model.DirectionsLeg;
import com.google.maps.model.DirectionsResult;
import com.google.maps.model.DirectionsRoute;
import com.google.maps.model.Distance;
import com.google.maps.model.Duration;
import com.google.maps.model.EncodedPolyline;
import com.google.maps.model.LatLng;
import com.google.maps.model.TravelMode;

import android.os.Looper;
import android.os.NetworkOnMainThreadException;

import org.joda.time.ReadableInstant;

import java.io.IOException;
import java.util.Arrays;

public class DirectionsApiRequest implements PendingResult<DirectionsResult> {

    private static final double RADIO_TIERRA_METROS = 6371000.0;
    private static final double VELOCIDAD_CIUDAD_KMH = 25.0;

    private String origen;
    private String destino;

    DirectionsApiRequest() {
    }

    public DirectionsApiRequest mode(TravelMode mode) {
        return this;
    }

    public DirectionsApiRequest origin(String origin) {
        origen = origin;
        return this;
    }

    public DirectionsApiRequest origin(LatLng origin) {
        return origin(origin.toUrlValue());
    }

    public DirectionsApiRequest destination(String destination) {
        destino = destination;
        return this;
    }

    public DirectionsApiRequest destination(LatLng destination) {
        return destination(destination.toUrlValue());
    }

    public DirectionsApiRequest departureTime(ReadableInstant time) {
        return this;
    }

    @Override
    public void setCallback(final Callback<DirectionsResult> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                DirectionsResult resultado;
                try {
                    resultado = ruta();
                } catch (ApiException e) {
                    callback.onFailure(e);
                    return;
                }
                callback.onResult(resultado);
            }
        }, "Directions").start();
    }

    @Override
    public DirectionsResult await() throws ApiException, InterruptedException, IOException {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            throw new NetworkOnMainThreadException();
        }
        return ruta();
    }

    private DirectionsResult ruta() throws ApiException {
        LatLng a = punto(origen);
        LatLng b = punto(destino);

        long metros = Math.round(haversine(a, b));
        DirectionsLeg tramo = new DirectionsLeg();
        tramo.distance = new Distance();
        tramo.distance.inMeters = metros;
        tramo.duration = new Duration();
        tramo.duration.inSeconds = Math.round(metros / (VELOCIDAD_CIUDAD_KMH * 1000.0 / 3600.0));

        DirectionsRoute ruta = new DirectionsRoute();
        ruta.legs = new DirectionsLeg[]{tramo};
        ruta.overviewPolyline = new EncodedPolyline(Arrays.asList(a, b));

        DirectionsResult resultado = new DirectionsResult();
        resultado.routes = new DirectionsRoute[]{ruta};
        return resultado;
    }

    private static LatLng punto(String texto) throws ApiException {
        if (texto == null) {
            throw new ApiException("Sin punto: falta el origen o el destino");
        }
        String[] partes = texto.split(",");
        if (partes.length == 2) {
            try {
                double lat = Double.parseDouble(partes[0].trim());
                double lng = Double.parseDouble(partes[1].trim());
                if (lat >= -90 && lat <= 90 && lng >= -180 && lng <= 180) {
                    return new LatLng(lat, lng);
                }
            } catch (NumberFormatException e) {
                // Not a point: no route below.
            }
        }
        throw new ApiException("NOT_FOUND: no hay ruta para \"" + texto + "\"");
    }

    private static double haversine(LatLng a, LatLng b) {
        double fi1 = Math.toRadians(a.lat);
        double fi2 = Math.toRadians(b.lat);
        double dFi = Math.toRadians(b.lat - a.lat);
        double dLambda = Math.toRadians(b.lng - a.lng);
        double h = Math.sin(dFi / 2) * Math.sin(dFi / 2)
                + Math.cos(fi1) * Math.cos(fi2) * Math.sin(dLambda / 2) * Math.sin(dLambda / 2);
        return 2 * RADIO_TIERRA_METROS * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }
}
