// Stand-in for com.google.android.gms.location.LocationRequest (fused location of Google Play
// services, a host app not here): how often and how many locations the stand-in client delivers.
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long intervalo = 3600000;
    int numeroEntregas = Integer.MAX_VALUE;

    public LocationRequest() {
    }

    /** The stand-in has one source, Android's last known location, so the priority is not kept. */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setInterval(long millis) {
        intervalo = millis;
        return this;
    }

    /** Only the request's own interval paces the deliveries here. */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setNumUpdates(int numUpdates) {
        numeroEntregas = numUpdates;
        return this;
    }
}
