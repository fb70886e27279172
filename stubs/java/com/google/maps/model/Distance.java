// Stand-in for com.google.maps.model.Distance (Google Maps web services client): a distance in
// metres.
package com.google.maps.model;

public class Distance {
    public long inMeters;
}
