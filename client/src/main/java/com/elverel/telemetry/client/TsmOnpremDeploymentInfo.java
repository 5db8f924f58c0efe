/*
 * Deployment info for a customer cluster: the environment event gets service_name and cluster_id.
 */
package com.elverel.telemetry.client;

import com.elverel.telemetry.client.impl.EventModel;

/**
 * A service running in a customer's own cluster.
 */
public final class TsmOnpremDeploymentInfo extends DeploymentInfo {

    private final String clusterId;

    public TsmOnpremDeploymentInfo(String serviceName, String clusterId) {
        super(serviceName);
        this.clusterId = clusterId;
    }

    @Override
    public void setEnvironmentEventProperties(EventModel event) {
        // Sets service_name through the base class, then adds the cluster id beside it.
        super.setEnvironmentEventProperties(event);
        event.setProperty("cluster_id", clusterId);
    }
}
