/*
 * Checks that an asynchronous download of the pipeline configuration, given the ETag of the last
 * one, reports nothing while the endpoint's file is unchanged. It reports the new configuration
 * once the file is rewritten, and null once the endpoint has stopped. The stub endpoint makes its
 * ETag from a hash of the file's bytes and answers 304 when If-None-Match equals it. So the ETag
 * of the first, synchronous download decides the first two cases.
 */
package com.elverel.telemetry.client.impl;

import com.elverel.telemetry.endpoint.TelemetryEndpointStub;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.elverel.telemetry.client.impl.TestSupport.await;
import static com.elverel.telemetry.client.impl.TestSupport.startEndpoint;
import static com.elverel.telemetry.client.impl.TestSupport.writeConfiguration;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PipelineConfigurationRefresherTest {

    @Test
    void theRefreshKeepsAnUnchangedConfigurationAndTakesANewOne(@TempDir Path dir) throws Exception {
        TelemetryEndpointStub endpoint = startEndpoint(dir, "backup");
        PipelineConfigurationRefresher refresher = new PipelineConfigurationRefresher(
                new PipelineStartupInfo(endpoint.getUrl(), new ComputedProperties(null, null, null, null)));
        HttpEngineClient client = HttpEngineClientProvider.get();
        // The callback can add to this list while the test thread reads it, so the list must
        // tolerate concurrent access.
        List<PipelineConfiguration> updates = new CopyOnWriteArrayList<>();

        PipelineConfiguration first = refresher.downloadPipelineConfiguration(client);
        assertTrue(first.isEventCategoryAllowed("backup"));
        refresher.downloadPipelineConfigurationAsync(client, first.getETag(), updates::add);
        // A callback that never comes cannot be awaited, so the test allows it a second to arrive.
        Thread.sleep(1000);
        assertEquals(List.of(), updates);

        writeConfiguration(dir.resolve("configuration.json"), "jobs");
        refresher.downloadPipelineConfigurationAsync(client, first.getETag(), updates::add);
        await(() -> updates.size() == 1);
        assertTrue(updates.get(0).isEventCategoryAllowed("jobs"));
        assertFalse(updates.get(0).isEventCategoryAllowed("backup"));

        endpoint.stop();
        refresher.downloadPipelineConfigurationAsync(client, updates.get(0).getETag(), updates::add);
        await(() -> updates.size() == 2);
        assertNull(updates.get(1));
    }
}
