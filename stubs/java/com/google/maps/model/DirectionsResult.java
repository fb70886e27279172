// Stand-in for com.google.maps.model.DirectionsResult (Google Maps web services client): the
// routes of a Directions answer.
package com.google.maps.model;

public class DirectionsResult {
    public DirectionsRoute[] routes;
}
