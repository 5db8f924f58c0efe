package com.elverel.telemetry.client.impl;

/**
 * The endpoint and the computed properties that one run of the pipeline uses. The endpoint's two
 * paths are fixed here.
 */
public final class PipelineStartupInfo {

    private static final String CONFIGURATION_PATH = "/v1/configuration";
    private static final String EVENTS_PATH = "/v1/events";
    private static final int CONFIGURATION_DOWNLOAD_PERIOD_MINUTES = 15;

    private final String endpoint;
    private final ComputedProperties computedProperties;

    public PipelineStartupInfo(String endpoint, ComputedProperties computedProperties) {
        this.endpoint = endpoint;
        this.computedProperties = computedProperties;
    }

    /**
     * The header decorator reads env id, family and version from this object.
     */
    public ComputedProperties getComputedProperties() {
        return computedProperties;
    }

    public int getPipelineConfigurationDownloadPeriodInMinutes() {
        return CONFIGURATION_DOWNLOAD_PERIOD_MINUTES;
    }

    String getConfigurationUrl() {
        // Plain concatenation: a base URL ending in a slash gives a double slash.
        return endpoint + CONFIGURATION_PATH;
    }

    String getEventsUrl() {
        return endpoint + EVENTS_PATH;
    }

    @Override
    public String toString() {
        return "PipelineStartupInfo{endpoint=" + endpoint + ", " + computedProperties + "}";
    }
}
