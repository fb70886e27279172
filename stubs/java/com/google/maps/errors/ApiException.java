// Stand-in for com.google.maps.errors.ApiException (Google Maps web services client): the
// failure of a request, here of a Directions request whose origin or destination is no point.
package com.google.maps.errors;

public class ApiException extends Exception {

    public ApiException(String message) {
        super(message);
    }
}
