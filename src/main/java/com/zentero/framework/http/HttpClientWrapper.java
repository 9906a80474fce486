/*
 * Builds an Apache DefaultHttpClient whose connect and read time-outs both come from one value,
 * with the library's own retry turned off. release shuts the connection manager down, and the
 * client cannot send further requests after that.
 */
package com.zentero.framework.http;

import android.content.Context;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * An Apache client for one request to uri: connect and socket time-outs of timeoutMs. It retries
 * nothing itself: the task's RetryPolicy does.
 */
class HttpClientWrapper extends DefaultHttpClient {
    HttpClientWrapper(Context context, String uri, int timeoutMs) {
        super(timeouts(timeoutMs));
        // A retry count of 0, with re-sending of already-sent requests disabled, stops the client
        // from repeating a request on I/O errors, so every attempt surfaces as an exception.
        setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
    }

    private static HttpParams timeouts(int timeoutMs) {
        HttpParams params = new BasicHttpParams();
        // One value serves both limits; for example, 10000 allows 10 s to connect and then up to
        // 10 s of silence between reads.
        HttpConnectionParams.setConnectionTimeout(params, timeoutMs);
        HttpConnectionParams.setSoTimeout(params, timeoutMs);
        return params;
    }

    /** Shuts its connections down. */
    void release() {
        getConnectionManager().shutdown();
    }
}
