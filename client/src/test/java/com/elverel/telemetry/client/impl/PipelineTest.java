/*
 * Runs a Pipeline against the stub endpoint and judges the outcome by the processed and failed
 * counters of the shared EventMetricRegistry. That registry outlives each test, so every test
 * reads a counter before starting and asserts only its increase. Each start is expected to process
 * one event of its own, an "environment" event as the restart test shows, before the test's
 * events. The stub refuses the categories its configuration file does not allow, which is how
 * these tests produce a failed event.
 */
package com.elverel.telemetry.client.impl;

import com.elverel.telemetry.endpoint.TelemetryEndpointStub;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.elverel.telemetry.client.impl.TestSupport.await;
import static com.elverel.telemetry.client.impl.TestSupport.count;
import static com.elverel.telemetry.client.impl.TestSupport.countOf;
import static com.elverel.telemetry.client.impl.TestSupport.startEndpoint;
import static com.elverel.telemetry.client.impl.TestSupport.writeConfiguration;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PipelineTest {

    private static PipelineStartupInfo startupInfo(String endpoint) {
        return new PipelineStartupInfo(endpoint, new ComputedProperties(null, null, null, null));
    }

    @Test
    void eventsThatTheEndpointRefusesCountAsFailedAndTheRestAsProcessed(@TempDir Path dir) throws Exception {
        TelemetryEndpointStub endpoint = startEndpoint(dir, "environment", "backup", "jobs");
        long processed = count(EventMetricRegistry.PROCESSED_EVENT_COUNT);
        long failed = count(EventMetricRegistry.FAILED_EVENT_COUNT);
        Pipeline pipeline = new Pipeline();
        pipeline.start(startupInfo(endpoint.getUrl()));
        // Counts the event that start sends by itself, so the later targets become processed + 2
        // and failed + 1.
        await(() -> count(EventMetricRegistry.PROCESSED_EVENT_COUNT) == processed + 1);

        // The client still allows "jobs"; the endpoint no longer does.
        writeConfiguration(dir.resolve("configuration.json"), "environment", "backup");
        // Both events are sent, but the endpoint now answers with an error for "jobs" only. So
        // "jobs" counts as failed and "backup" as the second processed event.
        pipeline.process(new EventModel("backup", 1, (byte) 0));
        pipeline.process(new EventModel("jobs", 1, (byte) 0));

        await(() -> count(EventMetricRegistry.FAILED_EVENT_COUNT) == failed + 1);
        await(() -> count(EventMetricRegistry.PROCESSED_EVENT_COUNT) == processed + 2);
        pipeline.shutdown();
    }

    @Test
    void aStoppedPipelineDropsEventsAndStartsAgain(@TempDir Path dir) throws Exception {
        TelemetryEndpointStub endpoint = startEndpoint(dir, "environment", "backup");
        long processed = count(EventMetricRegistry.PROCESSED_EVENT_COUNT);
        Pipeline pipeline = new Pipeline();
        pipeline.start(startupInfo(endpoint.getUrl()));
        await(() -> count(EventMetricRegistry.PROCESSED_EVENT_COUNT) == processed + 1);
        pipeline.shutdown();
        assertFalse(pipeline.isRunning());
        // Processing while stopped is expected to drop the event rather than keep it for the next
        // start, since the endpoint below receives no "backup" at all.
        pipeline.process(new EventModel("backup", 1, (byte) 0));

        pipeline.start(startupInfo(endpoint.getUrl()));
        assertTrue(pipeline.isRunning());
        await(() -> count(EventMetricRegistry.PROCESSED_EVENT_COUNT) == processed + 2);
        // There is one "environment" event per start, and processed + 2 counts exactly those two.
        assertEquals(2, countOf(endpoint, "environment"));
        assertEquals(0, countOf(endpoint, "backup"));
        pipeline.shutdown();
    }

    @Test
    void aShutdownDuringProcessWaitsForTheEventToBeHandedOn(@TempDir Path dir) throws Exception {
        TelemetryEndpointStub endpoint = startEndpoint(dir, "environment");
        Pipeline pipeline = new Pipeline();
        pipeline.start(startupInfo(endpoint.getUrl()));
        // The thread is created here but started inside process(), from the event's setProperty,
        // so the shutdown overlaps a running process().
        Thread shutdown = new Thread(pipeline::shutdown);

        pipeline.process(new EventModel("backup", 1, (byte) 0) {
            @Override
            public void setProperty(String name, String value) {
                super.setProperty(name, value);
                // Another thread shuts the pipeline down after process() found it running.
                shutdown.start();
                // The loop ends once the shutdown thread has finished or is waiting to enter a
                // monitor. In the second case process() goes on and hands the event on while the
                // shutdown is held up.
                while (shutdown.isAlive() && shutdown.getState() != Thread.State.BLOCKED) {
                    Thread.onSpinWait();
                }
            }
        });
        shutdown.join();
        assertFalse(pipeline.isRunning());
    }

    @Test
    void anEndpointThatDoesNotAnswerLeavesFullRestrictions(@TempDir Path dir) throws Exception {
        TelemetryEndpointStub endpoint = startEndpoint(dir, "environment", "backup");
        // Stopping the endpoint before the pipeline starts leaves the URL pointing at a port where
        // nothing answers, so no configuration can be downloaded.
        endpoint.stop();
        long failed = count(EventMetricRegistry.FAILED_EVENT_COUNT);
        Pipeline pipeline = new Pipeline();

        pipeline.start(startupInfo(endpoint.getUrl()));
        assertTrue(pipeline.isRunning());
        pipeline.process(new EventModel("backup", 1, (byte) 0));
        // Nothing can be awaited here, so the test allows two seconds for any send to happen.
        Thread.sleep(2000);

        // Nothing was sent, so nothing failed to arrive.
        assertEquals(failed, count(EventMetricRegistry.FAILED_EVENT_COUNT));
        pipeline.shutdown();
    }
}
