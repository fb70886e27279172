// Stand-in for com.google.android.gms.location.LocationRequest (fused location of Google Play
// services, a host app not here): how often and how many locations the stand-in client delivers.
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    int prioridad = 102;
    long intervalo = 3600000;
    long intervaloMinimo = 600000;
    int numeroEntregas = Integer.MAX_VALUE;

    public LocationRequest() {
    }

    public LocationRequest setPriority(int priority) {
        prioridad = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        intervalo = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        intervaloMinimo = millis;
        return this;
    }

    public LocationRequest setNumUpdates(int numUpdates) {
        numeroEntregas = numUpdates;
        return this;
    }
}
