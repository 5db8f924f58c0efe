/*
 * Default FutureCallback that only logs, labelled with the description. Subclasses override
 * completed for the answers they expect and call super for the rest, as the configuration
 * refresher does for failed and cancelled.
 */
package com.elverel.telemetry.client.impl;

import org.apache.http.HttpResponse;
import org.apache.http.concurrent.FutureCallback;
import org.slf4j.Logger;

/**
 * Logs how a request ended. Subclasses handle the answers they expect and leave the rest here.
 */
class HttpResponseFutureCallback implements FutureCallback<HttpResponse> {

    private static final Logger logger = TelemetryLoggerFactory.getLogger(HttpResponseFutureCallback.class);

    private final String description;

    HttpResponseFutureCallback(String description) {
        this.description = description;
    }

    @Override
    public void completed(HttpResponse response) {
        // Any response that reaches this method is logged as unexpected, whatever its status.
        logger.warn("{} got an unexpected answer: {}", description, response.getStatusLine());
    }

    @Override
    public void failed(Exception ex) {
        logger.warn("{} failed: {}", description, ex.toString());
    }

    @Override
    public void cancelled() {
        logger.warn("{} was cancelled", description);
    }
}
