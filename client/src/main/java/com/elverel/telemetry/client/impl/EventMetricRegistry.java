/*
 * One static metric registry for the whole JVM; the two names are the counters the tests read for
 * processed and failed events.
 */
package com.elverel.telemetry.client.impl;

import com.codahale.metrics.MetricRegistry;

/**
 * The metrics of the events that this JVM sent.
 */
public final class EventMetricRegistry {

    public static final String PROCESSED_EVENT_COUNT = "processed_event_count";
    public static final String FAILED_EVENT_COUNT = "failed_event_count";

    private static final MetricRegistry registry = new MetricRegistry();

    private EventMetricRegistry() {
    }

    public static MetricRegistry getRegistry() {
        return registry;
    }
}
