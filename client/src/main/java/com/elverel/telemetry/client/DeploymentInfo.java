package com.elverel.telemetry.client;

import com.elverel.telemetry.client.impl.DeploymentInfoImpl;
import com.elverel.telemetry.client.impl.EventModel;

/**
 * Where the product is deployed. Its fields go on the environment event.
 */
public abstract class DeploymentInfo extends DeploymentInfoImpl {

    private final String serviceName;

    protected DeploymentInfo(String serviceName) {
        this.serviceName = serviceName;
    }

    @Override
    public void setEnvironmentEventProperties(EventModel event) {
        event.setProperty("service_name", serviceName);
    }
}
