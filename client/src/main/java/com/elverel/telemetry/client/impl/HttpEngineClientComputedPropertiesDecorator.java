/*
 * Wraps another HttpEngineClient and, before delegating, sets the env id, product family and
 * product version from the startup's ComputedProperties as request headers. EmittingStage sends
 * every events post through it.
 */
package com.elverel.telemetry.client.impl;

import java.util.concurrent.Future;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.concurrent.FutureCallback;

/**
 * Tells the endpoint who sends each request: the computed properties go on it as headers.
 */
public final class HttpEngineClientComputedPropertiesDecorator implements HttpEngineClient {

    static final String ENV_ID_HEADER = "X-Telemetry-Env-Id";
    static final String PRODUCT_FAMILY_HEADER = "X-Telemetry-Product-Family";
    static final String PRODUCT_VERSION_HEADER = "X-Telemetry-Product-Version";

    private final HttpEngineClient client;
    private final ComputedProperties computedProperties;

    public HttpEngineClientComputedPropertiesDecorator(HttpEngineClient client, PipelineStartupInfo startupInfo) {
        this.client = client;
        // Read once at construction, so all requests through this decorator share one env id.
        this.computedProperties = startupInfo.getComputedProperties();
    }

    @Override
    public Future<HttpResponse> execute(HttpUriRequest request, FutureCallback<HttpResponse> callback) {
        // setHeader replaces an earlier header of the same name, so a request passed through twice
        // still carries one copy.
        setHeader(request, ENV_ID_HEADER, computedProperties.getEnvId());
        setHeader(request, PRODUCT_FAMILY_HEADER, computedProperties.getProductFamilyName());
        setHeader(request, PRODUCT_VERSION_HEADER, computedProperties.getProductVersion());
        return client.execute(request, callback);
    }

    private static void setHeader(HttpUriRequest request, String name, String value) {
        // A null value skips the header rather than sending an empty one, e.g. when no product
        // family was set.
        if (value != null) {
            request.setHeader(name, value);
        }
    }
}
