// Stand-in for com.google.maps.model.DirectionsLeg (Google Maps web services client): one leg
// of a route with its distance and duration.
package com.google.maps.model;

public class DirectionsLeg {
    public Distance distance;
    public Duration duration;
}
