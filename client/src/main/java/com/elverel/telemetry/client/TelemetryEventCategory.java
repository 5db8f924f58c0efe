package com.elverel.telemetry.client;

/**
 * The category of an event: a name and the version of the category's property set.
 */
public final class TelemetryEventCategory {

    private final String name;
    private final int version;

    public TelemetryEventCategory(String name, int version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public int getVersion() {
        return version;
    }
}
