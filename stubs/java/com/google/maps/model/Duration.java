// Stand-in for com.google.maps.model.Duration (Google Maps web services client): a duration in
// seconds.
package com.google.maps.model;

public class Duration {
    public long inSeconds;
}
