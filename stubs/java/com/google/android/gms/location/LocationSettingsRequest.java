// Stand-in for com.google.android.gms.location.LocationSettingsRequest (fused location of Google
// Play services, a host app not here): what SettingsClient is asked to check. It checks only
// whether a location provider is on, so the requests and options are not kept.
package com.google.android.gms.location;

public final class LocationSettingsRequest {

    private LocationSettingsRequest() {
    }

    public static final class Builder {

        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public Builder setAlwaysShow(boolean show) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
