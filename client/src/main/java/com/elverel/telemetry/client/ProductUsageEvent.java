package com.elverel.telemetry.client;

import java.time.Instant;

public final class ProductUsageEvent extends TelemetryEvent {

    public ProductUsageEvent(TelemetryEventCategory category, Instant timestamp) {
        super(category, (byte) 0);
        if (timestamp == null) {
            timestamp = Instant.now();
        }
        // A null timestamp means now. The time is stored as epoch milliseconds under standard
        // property TIMESTAMP.
        getModel().setStandardProperty(StandardStringProperties.TIMESTAMP.getTfbPropertyIndex(), timestamp.toEpochMilli());
    }

    public ProductUsageEvent(TelemetryEventCategory category) {
        this(category, null);
    }
}
