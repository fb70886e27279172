// Stand-in for com.google.android.gms.location.LocationResult (fused location of Google Play
// services, a host app not here): the locations of one delivery.
package com.google.android.gms.location;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LocationResult {

    private final List<Location> ubicaciones;

    private LocationResult(List<Location> ubicaciones) {
        this.ubicaciones = Collections.unmodifiableList(new ArrayList<>(ubicaciones));
    }

    public static LocationResult create(List<Location> locations) {
        return new LocationResult(locations);
    }

    public List<Location> getLocations() {
        return ubicaciones;
    }
}
