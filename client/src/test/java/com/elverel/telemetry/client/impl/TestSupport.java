/*
 * Static helpers for the client tests. They write the JSON configuration that the stub endpoint
 * serves and start that endpoint. They also read counters from the shared EventMetricRegistry,
 * count the events the endpoint received and poll for a condition.
 */
package com.elverel.telemetry.client.impl;

import com.elverel.telemetry.endpoint.TelemetryEndpointStub;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertTrue;

public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Writes a configuration that allows the given categories and scrubs "user_name".
     */
    public static Path writeConfiguration(Path file, String... allowedCategories) throws IOException {
        // Each category is quoted and joined with ", ", so ("a", "b") gives ["a", "b"] and no
        // categories give [].
        String allowed = Stream.of(allowedCategories).map(c -> '"' + c + '"').collect(Collectors.joining(", "));
        return Files.writeString(file, "{\"allowedCategories\": [" + allowed + "], \"scrubbedProperties\": [\"user_name\"]}");
    }

    public static TelemetryEndpointStub startEndpoint(Path dir, String... allowedCategories) throws IOException {
        // Port 0 lets the system pick a free port, which getUrl then reports.
        return new TelemetryEndpointStub(0, writeConfiguration(dir.resolve("configuration.json"), allowedCategories));
    }

    public static long count(String counterName) {
        return EventMetricRegistry.getRegistry().counter(counterName).getCount();
    }

    public static long countOf(TelemetryEndpointStub endpoint, String category) {
        return endpoint.getReceived().stream().filter(e -> e.category().equals(category)).count();
    }

    public static TelemetryEndpointStub.Received first(TelemetryEndpointStub endpoint, String category) {
        return endpoint.getReceived().stream().filter(e -> e.category().equals(category)).findFirst().orElseThrow();
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 200 times, 100 ms apart, so for about 20 seconds. The condition is checked
        // once more afterwards, and the assertion fails the test if it still does not hold.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); ++i) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
