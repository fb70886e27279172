// Stand-in for com.google.maps.PendingResult (Google Maps web services client): a request that
// is sent either with await(), which waits for the answer on the calling thread, or with
// setCallback, which answers on another thread.
package com.google.maps;

import com.google.maps.errors.ApiException;

import java.io.IOException;

public interface PendingResult<T> {

    void setCallback(Callback<T> callback);

    T await() throws ApiException, InterruptedException, IOException;

    interface Callback<T> {
        void onResult(T result);

        void onFailure(Throwable e);
    }
}
