// Stand-in for com.google.android.gms.location.LocationListener (fused location of Google Play
// services, a host app not here): hears a new location.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
