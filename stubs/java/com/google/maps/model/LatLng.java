// Stand-in for com.google.maps.model.LatLng (Google Maps web services client): a point in
// degrees for a Directions request.
package com.google.maps.model;

import java.util.Locale;

public class LatLng {

    public double lat;
    public double lng;

    public LatLng(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    /** The point as the text "lat,lng". */
    public String toUrlValue() {
        return String.format(Locale.ROOT, "%.8f,%.8f", lat, lng);
    }
}
