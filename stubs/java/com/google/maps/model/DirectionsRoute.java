// Stand-in for com.google.maps.model.DirectionsRoute (Google Maps web services client): one
// route, its legs and its overview line.
package com.google.maps.model;

public class DirectionsRoute {
    public DirectionsLeg[] legs;
    public EncodedPolyline overviewPolyline;
}
