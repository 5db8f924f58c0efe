package com.elverel.telemetry.client;

/**
 * What the product tells about itself before the client starts. StartupInfo reads it when the
 * pipeline starts.
 */
public final class ComputedPropertiesSettings {

    DeploymentInfo deploymentInfo;
    String productVersion;
    ProductFamily productFamily;
    String hostName;

    public void setDeploymentInfo(DeploymentInfo deploymentInfo) {
        this.deploymentInfo = deploymentInfo;
    }

    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }

    public void setProductFamily(ProductFamily productFamily) {
        this.productFamily = productFamily;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }
}
