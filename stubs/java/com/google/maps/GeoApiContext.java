// Stand-in for com.google.maps.GeoApiContext (Google Maps web services client; the web service
// can't be reached here): takes the settings the code gives and keeps none. The stand-in
// DirectionsApi computes routes here and makes no call, so none of them would change a result.
package com.google.maps;

import java.util.concurrent.TimeUnit;

public class GeoApiContext {

    public GeoApiContext() {
    }

    public GeoApiContext setApiKey(String apiKey) {
        return this;
    }

    public GeoApiContext setQueryRateLimit(int maxQps) {
        return this;
    }

    public GeoApiContext setConnectTimeout(long timeout, TimeUnit unit) {
        return this;
    }

    public GeoApiContext setReadTimeout(long timeout, TimeUnit unit) {
        return this;
    }

    public GeoApiContext setWriteTimeout(long timeout, TimeUnit unit) {
        return this;
    }
}
