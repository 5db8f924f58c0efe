/*
 * Runs the helper end to end as an on-prem release against the stub endpoint and checks what
 * arrives there. The endpoint's file allows "unlisted" too, so only the helper's own approval can
 * keep that event out. The expected arrivals are the "environment" event and "backup". The
 * properties set here reappear in the environment event, some of them under indexed standard keys.
 */
package com.elverel.telemetry.helper;

import com.elverel.core.config.PropertiesAppConfig;
import com.elverel.telemetry.client.ProductUsageEvent;
import com.elverel.telemetry.client.TelemetryEventCategory;
import com.elverel.telemetry.endpoint.TelemetryEndpointStub;
import com.elverel.telemetry.endpoint.TelemetryEndpointStub.Received;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TelemetryHelperTest {

    @Test
    void anOnPremReleaseSendsItsEnvironmentAndOnlyApprovedCategories(@TempDir Path dir) throws Exception {
        // The stub reads only allowedCategories from this file, and it rereads the file on every
        // request.
        TelemetryEndpointStub endpoint = new TelemetryEndpointStub(0, Files.writeString(dir.resolve("c.json"),
                "{\"allowedCategories\": [\"environment\", \"backup\", \"unlisted\"]}"));
        // The build string is read through ProductVersion, which takes it from this system
        // property.
        System.setProperty("productversion.build", "2026.1.0");
        TelemetryHelper helper = TelemetryHelper.getInstance(new PropertiesAppConfig(Files.writeString(dir.resolve("a.properties"),
                "shareproductusagedata.enabled=true\nsaas.analytics.endpoint=" + endpoint.getUrl()
                + "\nprocess_type=repository\nshareproductusagedata.cluster.id=abc\ngateway.public.host=gw.example\n")));

        assertTrue(helper.shouldAllowTelemetry());
        helper.getEventReporter().report(new ProductUsageEvent(new TelemetryEventCategory("unlisted", 1)));
        helper.getEventReporter().report(new ProductUsageEvent(new TelemetryEventCategory("backup", 1)));

        // Waits up to ten seconds for two events, then 1.5 seconds more. That way a late third
        // event, such as "unlisted", would still raise the count before it is checked.
        for (int i = 0; i < 100 && endpoint.getReceived().size() < 2; ++i) {
            Thread.sleep(100);
        }
        Thread.sleep(1500);
        assertEquals(2, endpoint.getReceived().size());
        Received environment = endpoint.getReceived().stream().filter(e -> e.category().equals("environment")).findFirst().orElseThrow();
        assertEquals("pgsql", environment.properties().get("service_name"));
        assertEquals("On-Prem-abc", environment.properties().get("cluster_id"));
        assertEquals("SERVER", environment.properties().get("#2"));
        assertEquals("2026.1.0", environment.properties().get("#3"));
        assertTrue(((String) environment.properties().get("#5")).matches("[0-9a-f]{64}"));
        assertTrue(endpoint.getReceived().stream().anyMatch(e -> e.category().equals("backup")));
    }
}
