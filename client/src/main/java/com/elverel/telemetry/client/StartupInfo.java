/*
 * Holds the endpoint and one mutable settings object that callers fill before the pipeline starts.
 * getPipelineStartupInfo copies the settings' current values into a ComputedProperties with final
 * fields, so changes made after that call do not reach that run.
 */
package com.elverel.telemetry.client;

import com.elverel.telemetry.client.impl.ComputedProperties;
import com.elverel.telemetry.client.impl.PipelineStartupInfo;

/**
 * The endpoint to send to and the settings that describe the product.
 */
public final class StartupInfo {

    private final String endpoint;
    private final ComputedPropertiesSettings computedPropertiesSettings = new ComputedPropertiesSettings();

    public StartupInfo(String endpoint) {
        this.endpoint = endpoint;
    }

    /**
     * Returns the live object, not a copy: setters called on it before getPipelineStartupInfo are
     * seen there.
     */
    public ComputedPropertiesSettings getComputedPropertiesSettings() {
        return computedPropertiesSettings;
    }

    /**
     * Takes the settings as they are now.
     */
    public PipelineStartupInfo getPipelineStartupInfo() {
        ComputedPropertiesSettings s = computedPropertiesSettings;
        // Each call builds a new ComputedProperties and so draws a new random env id.
        return new PipelineStartupInfo(endpoint,
                new ComputedProperties(s.productFamily, s.productVersion, s.hostName, s.deploymentInfo));
    }

    @Override
    public String toString() {
        return "StartupInfo{endpoint=" + endpoint + "}";
    }
}
