// Stand-in for com.google.android.gms.maps.model.Polyline (Google Maps for Android, renderer
// not here): a line kept by the stand-in GoogleMap.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final List<LatLng> puntos;
    private final float ancho;
    private final int color;

    public Polyline(PolylineOptions opciones) {
        puntos = new ArrayList<>(opciones.puntos);
        ancho = opciones.ancho;
        color = opciones.color;
    }
}
