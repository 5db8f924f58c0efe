/*
 * Receives product usage events; TelemetryClient.getReporter supplies the implementations used.
 */
package com.elverel.telemetry.client;

public interface IEventReporter {

    void report(ProductUsageEvent e);
}
