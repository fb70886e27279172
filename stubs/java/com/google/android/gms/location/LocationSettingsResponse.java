// Stand-in for com.google.android.gms.location.LocationSettingsResponse (fused location of
// Google Play services, a host app not here): the answer of a passed settings check.
package com.google.android.gms.location;

public final class LocationSettingsResponse {

    LocationSettingsResponse() {
    }
}
