// Stand-in for com.google.android.gms.maps.model.PolylineOptions (Google Maps for Android,
// renderer not here): a new line of the stand-in map, which draws nothing, so its points, width
// and colour are not kept.
package com.google.android.gms.maps.model;

public final class PolylineOptions {

    public PolylineOptions addAll(Iterable<LatLng> points) {
        return this;
    }

    public PolylineOptions width(float width) {
        return this;
    }

    public PolylineOptions color(int color) {
        return this;
    }
}
