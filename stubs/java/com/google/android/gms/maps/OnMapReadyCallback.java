// Stand-in for com.google.android.gms.maps.OnMapReadyCallback (Google Maps for Android, whose
// renderer lives in the Google Play services app, not here): told when the stand-in map is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
