/*
 * Describes the sending product for one pipeline run, with all fields final. The header decorator
 * reads the env id, family name and version from it, and the OS getters read JVM system properties
 * on each call instead of storing them.
 */
package com.elverel.telemetry.client.impl;

import com.elverel.telemetry.client.ProductFamily;

import java.util.UUID;

/**
 * The properties that describe the sending product, fixed when the pipeline starts.
 */
public final class ComputedProperties {

    private final ProductFamily productFamily;
    private final String productVersion;
    private final String hostName;
    private final DeploymentInfoImpl deploymentInfo;
    /**
     * Drawn once per instance, so every ComputedProperties, and thus every getPipelineStartupInfo
     * call, gets its own env id.
     */
    private final String envId = UUID.randomUUID().toString();

    public ComputedProperties(ProductFamily productFamily, String productVersion, String hostName,
                              DeploymentInfoImpl deploymentInfo) {
        this.productFamily = productFamily;
        this.productVersion = productVersion;
        this.hostName = hostName;
        this.deploymentInfo = deploymentInfo;
    }

    public String getProductFamilyName() {
        // Null when no family was set; the decorator then sends no product family header.
        return productFamily == null ? null : productFamily.name();
    }

    public String getProductVersion() {
        return productVersion;
    }

    public String getHostName() {
        return hostName;
    }

    public DeploymentInfoImpl getDeploymentInfo() {
        return deploymentInfo;
    }

    /**
     * Identifies this running environment on every event that it sends.
     */
    public String getEnvId() {
        return envId;
    }

    /**
     * Static and read from the os.name system property at each call; nothing is stored in the
     * instance.
     */
    public static String getOsName() {
        return System.getProperty("os.name");
    }

    public static String getOsVersion() {
        return System.getProperty("os.version");
    }

    @Override
    public String toString() {
        return "ComputedProperties{envId=" + envId + ", productFamily=" + productFamily
                + ", productVersion=" + productVersion + ", hostName=" + hostName + "}";
    }
}
