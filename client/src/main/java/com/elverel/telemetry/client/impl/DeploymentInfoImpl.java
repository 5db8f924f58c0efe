package com.elverel.telemetry.client.impl;

/**
 * The base of the public DeploymentInfo: the pipeline asks it for the environment event's
 * deployment fields.
 */
public abstract class DeploymentInfoImpl {

    public abstract void setEnvironmentEventProperties(EventModel event);
}
