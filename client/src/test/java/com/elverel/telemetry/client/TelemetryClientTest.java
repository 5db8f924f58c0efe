/*
 * End-to-end test: starts an endpoint stub given the environment and backup categories, fills the
 * startup settings, reports three events and checks which arrived, with which properties and
 * sender headers.
 */
package com.elverel.telemetry.client;

import com.elverel.telemetry.client.impl.EventMetricRegistry;
import com.elverel.telemetry.endpoint.TelemetryEndpointStub;
import com.elverel.telemetry.endpoint.TelemetryEndpointStub.Received;

import java.nio.file.Path;
import java.time.Instant;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.elverel.telemetry.client.impl.TestSupport.await;
import static com.elverel.telemetry.client.impl.TestSupport.count;
import static com.elverel.telemetry.client.impl.TestSupport.countOf;
import static com.elverel.telemetry.client.impl.TestSupport.first;
import static com.elverel.telemetry.client.impl.TestSupport.startEndpoint;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class TelemetryClientTest {

    @Test
    void deliversTheEnvironmentEventAndAllowedEventsScrubbed(@TempDir Path dir) throws Exception {
        // Only environment and backup are passed here; unlisted, reported below, is expected never
        // to arrive.
        TelemetryEndpointStub endpoint = startEndpoint(dir, "environment", "backup");
        StartupInfo startupInfo = new StartupInfo(endpoint.getUrl());
        ComputedPropertiesSettings settings = startupInfo.getComputedPropertiesSettings();
        settings.setProductFamily(ProductFamily.SERVER);
        settings.setProductVersion("2026.1.0");
        settings.setHostName("gateway.example");
        settings.setDeploymentInfo(new TsmOnpremDeploymentInfo("backgrounder", "On-Prem-7"));
        // Read before starting because the registry is static and other tests in the same JVM also
        // add to the counter.
        long processed = count(EventMetricRegistry.PROCESSED_EVENT_COUNT);

        TelemetryClient.start(startupInfo);
        IEventReporter reporter = TelemetryClient.getReporter();
        ProductUsageEvent backup = new ProductUsageEvent(new TelemetryEventCategory("backup", 2), Instant.ofEpochMilli(1500));
        backup.setProperty("kind", "full");
        backup.setProperty("files", 12L);
        backup.setProperty("ratio", 0.5);
        backup.setProperty("verified", true);
        backup.setProperty("user_name", "ann");
        reporter.report(new ProductUsageEvent(new TelemetryEventCategory("unlisted", 1)));
        reporter.report(backup);
        backup.setProperty("late", "x");
        // After report the event no longer gives its category; the re-report below and the late
        // property must not reach the endpoint.
        assertNull(backup.getCategory());
        reporter.report(backup);

        // Waits for two more processed events: the environment event and the first backup report.
        await(() -> count(EventMetricRegistry.PROCESSED_EVENT_COUNT) == processed + 2);
        Received environment = first(endpoint, "environment");
        // env_id is random per run, so it is read back here and checked against the other places
        // it appears.
        String envId = (String) environment.properties().get("env_id");
        // Standard properties arrive by index: #2 family, #3 version, #5 host, #14 and #15 OS name
        // and version; the deployment info adds service_name and cluster_id.
        assertEquals(Map.of("#14", System.getProperty("os.name"), "#15", System.getProperty("os.version"),
                "#2", "SERVER", "#3", "2026.1.0", "#5", "gateway.example", "service_name", "backgrounder",
                "cluster_id", "On-Prem-7", "env_id", envId), environment.properties());
        // The same env id reaches both the event body and the header set by the decorator.
        assertEquals(envId, environment.senderHeaders().get("X-telemetry-env-id"));
        assertEquals("SERVER", environment.senderHeaders().get("X-telemetry-product-family"));
        assertEquals("2026.1.0", environment.senderHeaders().get("X-telemetry-product-version"));

        Received received = first(endpoint, "backup");
        assertEquals(2, received.version());
        // #4 is the 1500 ms timestamp as a long and the boolean arrives as the text "true";
        // user_name and late are absent.
        assertEquals(Map.of("#4", 1500L, "kind", "full", "files", 12L, "ratio", 0.5, "verified", "true", "env_id", envId),
                received.properties());
        // Exactly the environment event and one backup; neither the re-report nor unlisted
        // arrived.
        assertEquals(2, endpoint.getReceived().size());
        assertEquals(0, countOf(endpoint, "unlisted"));
    }
}
