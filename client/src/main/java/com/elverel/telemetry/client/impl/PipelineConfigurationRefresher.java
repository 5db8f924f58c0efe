/*
 * Fetches the configuration from the startup's configuration URL in two ways: a blocking download
 * that throws on any failure, and an asynchronous one that sends If-None-Match with the last ETag
 * and reports through Callback. Both go through parse, which accepts only a 200 response and reads
 * the body and the ETag header.
 */
package com.elverel.telemetry.client.impl;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;

/**
 * Downloads the pipeline configuration from the endpoint.
 */
final class PipelineConfigurationRefresher {

    private static final Logger logger = TelemetryLoggerFactory.getLogger(PipelineConfigurationRefresher.class);
    private static final int DOWNLOAD_TIMEOUT_SECONDS = 30;

    private final String url;

    /**
     * Gets a new configuration, or null on failure; it is not called at all on 304.
     */
    interface Callback {
        void update(PipelineConfiguration c);
    }

    PipelineConfigurationRefresher(PipelineStartupInfo startupInfo) {
        url = startupInfo.getConfigurationUrl();
    }

    /**
     * Blocks until the configuration is there, and throws when it can't be had.
     */
    PipelineConfiguration downloadPipelineConfiguration(HttpEngineClient client) throws Exception {
        // Passes no callback and waits at most 30 seconds on the Future; a timeout throws
        // TimeoutException, and a non-200 status throws IOException from parse.
        return parse(client.execute(new HttpGet(url), null).get(DOWNLOAD_TIMEOUT_SECONDS, TimeUnit.SECONDS));
    }

    /**
     * Asks for the configuration unless it still has the given ETag. The callback gets the new
     * configuration, nothing when it has not changed, and null when the download fails.
     */
    void downloadPipelineConfigurationAsync(HttpEngineClient client, String eTag, Callback callback) {
        HttpGet request = new HttpGet(url);
        // With no ETag the request is unconditional, so the answer carries the full document.
        if (eTag != null) {
            request.setHeader(HttpHeaders.IF_NONE_MATCH, eTag);
        }
        client.execute(request, new HttpResponseFutureCallback("downloading the pipeline configuration") {
            @Override
            public void completed(HttpResponse response) {
                // Returns before the callback, so the caller keeps its current configuration.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_MODIFIED) {
                    logger.info("The pipeline configuration has not changed");
                    return;
                }
                PipelineConfiguration configuration = null;
                // A non-200 status or unreadable JSON ends up here and turns into a null update,
                // the same as a network failure.
                try {
                    configuration = parse(response);
                } catch (IOException e) {
                    logger.warn("Failed to read the pipeline configuration: {}", e.toString());
                }
                callback.update(configuration);
            }

            @Override
            public void failed(Exception ex) {
                // super logs the failure first; then the callback learns of it through null.
                super.failed(ex);
                callback.update(null);
            }

            @Override
            public void cancelled() {
                super.cancelled();
                callback.update(null);
            }
        });
    }

    private static PipelineConfiguration parse(HttpResponse response) throws IOException {
        // Any status other than 200 is an error here, e.g. 404 or 500; the async path handles 304
        // before calling this.
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            throw new IOException("The pipeline configuration could not be had: " + response.getStatusLine());
        }
        Header eTag = response.getFirstHeader(HttpHeaders.ETAG);
        // A missing ETag header gives a null ETag, and the next async request then goes out
        // unconditional.
        return PipelineConfiguration.parse(EntityUtils.toByteArray(response.getEntity()), eTag == null ? null : eTag.getValue());
    }
}
