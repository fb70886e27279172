// Stand-in for com.google.maps.DirectionsApi (Google Maps Directions web service, not reachable
// here): starts a DirectionsApiRequest that computes its route here.
package com.google.maps;

public class DirectionsApi {

    private DirectionsApi() {
    }

    public static DirectionsApiRequest newRequest(GeoApiContext context) {
        return new DirectionsApiRequest();
    }
}
