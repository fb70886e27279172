// Stand-in for com.google.android.gms.maps.model.MarkerOptions (Google Maps for Android,
// renderer not here): what a new marker of the stand-in map starts with.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    LatLng posicion;
    String titulo;

    public MarkerOptions position(LatLng latlng) {
        posicion = latlng;
        return this;
    }

    public MarkerOptions title(String title) {
        titulo = title;
        return this;
    }

    /** Nothing drags a marker here, so this is not kept. */
    public MarkerOptions draggable(boolean draggable) {
        return this;
    }
}
