// Stand-in for com.google.android.gms.location.LocationSettingsRequest (fused location of Google
// Play services, a host app not here): the requests whose settings SettingsClient checks.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public final class LocationSettingsRequest {

    final List<LocationRequest> solicitudes;
    final boolean mostrarSiempre;

    private LocationSettingsRequest(List<LocationRequest> solicitudes, boolean mostrarSiempre) {
        this.solicitudes = solicitudes;
        this.mostrarSiempre = mostrarSiempre;
    }

    public static final class Builder {
        private final List<LocationRequest> solicitudes = new ArrayList<>();
        private boolean mostrarSiempre;

        public Builder addLocationRequest(LocationRequest request) {
            solicitudes.add(request);
            return this;
        }

        public Builder setAlwaysShow(boolean show) {
            mostrarSiempre = show;
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest(new ArrayList<>(solicitudes), mostrarSiempre);
        }
    }
}
