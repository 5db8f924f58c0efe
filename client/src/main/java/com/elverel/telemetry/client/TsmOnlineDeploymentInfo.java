/*
 * Deployment info for a service in a hosted pod. The environment event gets the base class's
 * service_name plus pod_name and pod_uuid.
 */
package com.elverel.telemetry.client;

import com.elverel.telemetry.client.impl.EventModel;

/**
 * A service running in a hosted pod.
 */
public final class TsmOnlineDeploymentInfo extends DeploymentInfo {

    private final String podName;
    private final String podUuid;

    public TsmOnlineDeploymentInfo(String serviceName, String podName, String podUuid) {
        super(serviceName);
        this.podName = podName;
        this.podUuid = podUuid;
    }

    @Override
    public void setEnvironmentEventProperties(EventModel event) {
        // Without the super call, service_name would be missing from the environment event.
        super.setEnvironmentEventProperties(event);
        event.setProperty("pod_name", podName);
        event.setProperty("pod_uuid", podUuid);
    }
}
