// Stand-in for com.google.maps.model.EncodedPolyline (Google Maps web services client): a line
// in the standard encoded-polyline format (each coordinate rounded to 1e-5 degrees, stored as
// the difference from the previous point, zig-zag signed, in 5-bit groups plus 63, a set 0x20
// bit marking that another group follows). PolyUtil.decode of android-maps-utils reads it.
package com.google.maps.model;

import java.util.List;

public class EncodedPolyline {

    private final String puntos;

    public EncodedPolyline(List<LatLng> points) {
        StringBuilder sb = new StringBuilder();
        long latPrevia = 0;
        long lngPrevia = 0;
        for (LatLng p : points) {
            long lat = Math.round(p.lat * 1e5);
            long lng = Math.round(p.lng * 1e5);
            codificar(lat - latPrevia, sb);
            codificar(lng - lngPrevia, sb);
            latPrevia = lat;
            lngPrevia = lng;
        }
        puntos = sb.toString();
    }

    private static void codificar(long valor, StringBuilder sb) {
        long v = valor < 0 ? ~(valor << 1) : (valor << 1);
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    public String getEncodedPath() {
        return puntos;
    }
}
