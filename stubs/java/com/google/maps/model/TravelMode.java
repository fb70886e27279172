// Stand-in for com.google.maps.model.TravelMode (Google Maps web services client): how the
// route is travelled.
package com.google.maps.model;

public enum TravelMode {
    DRIVING
}
