package com.elverel.telemetry.client.impl;

import java.util.concurrent.Future;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.concurrent.FutureCallback;

/**
 * Sends HTTP requests without blocking the caller.
 */
public interface HttpEngineClient {

    /**
     * @param callback settles the request; may be null
     */
    Future<HttpResponse> execute(HttpUriRequest request, FutureCallback<HttpResponse> callback);
}
