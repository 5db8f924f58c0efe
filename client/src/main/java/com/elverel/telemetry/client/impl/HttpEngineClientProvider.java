/*
 * Lazily builds and starts one Apache async HTTP client with 30-second connect and socket
 * timeouts. The shared HttpEngineClient it hands out is a method reference to that client's
 * execute.
 */
package com.elverel.telemetry.client.impl;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;

/**
 * Holds the one asynchronous HTTP client that the whole JVM shares.
 */
public final class HttpEngineClientProvider {

    private static final int TIMEOUT_MILLISECONDS = 30_000;
    private static HttpEngineClient client;

    private HttpEngineClientProvider() {
    }

    /**
     * synchronized so two first callers cannot build and start two clients.
     */
    public static synchronized HttpEngineClient get() {
        if (client == null) {
            RequestConfig config = RequestConfig.custom()
                    .setConnectTimeout(TIMEOUT_MILLISECONDS)
                    .setSocketTimeout(TIMEOUT_MILLISECONDS)
                    .build();
            CloseableHttpAsyncClient httpClient = HttpAsyncClients.custom().setDefaultRequestConfig(config).build();
            // The async client must be started before it can run requests.
            httpClient.start();
            client = httpClient::execute;
        }
        return client;
    }
}
