// Stand-in for com.google.android.gms.maps.model.PolylineOptions (Google Maps for Android,
// renderer not here): points, width and colour of a new line of the stand-in map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {

    final List<LatLng> puntos = new ArrayList<>();
    float ancho = 10;
    int color = 0xff000000;

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng p : points) {
            puntos.add(p);
        }
        return this;
    }

    public PolylineOptions width(float width) {
        ancho = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }
}
