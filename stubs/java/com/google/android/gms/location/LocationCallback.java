// Stand-in for com.google.android.gms.location.LocationCallback (fused location of Google Play
// services, a host app not here): hears the locations the stand-in client delivers.
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult locationResult) {
    }
}
