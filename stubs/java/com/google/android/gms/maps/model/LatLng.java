// Stand-in for com.google.android.gms.maps.model.LatLng (Google Maps for Android, not served
// here): a point in degrees. android-maps-utils' PolyUtil builds and reads these too.
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
