/*
 * Checks that typed property setters read back as text, that the TIMESTAMP standard property holds
 * the epoch milliseconds and that the category keeps its name and version.
 */
package com.elverel.telemetry.client;

import java.time.Instant;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class TelemetryEventTest {

    @Test
    void typedSettersAreReadBackAsText() {
        ProductUsageEvent event = new ProductUsageEvent(new TelemetryEventCategory("backup", 3), Instant.ofEpochMilli(1500));
        event.setProperty("kind", "full");
        event.setProperty("files", 12L);
        event.setProperty("ratio", 0.25);
        event.setProperty("verified", false);
        event.setProperty("empty", "");

        assertEquals("full", event.getPropertyValueAsString("kind"));
        assertEquals("12", event.getPropertyValueAsString("files"));
        assertEquals("0.25", event.getPropertyValueAsString("ratio"));
        assertEquals("false", event.getPropertyValueAsString("verified"));
        // An empty string value reads back as null, not as an empty string.
        assertNull(event.getPropertyValueAsString("empty"));
        // Instant.ofEpochMilli(1500) reads back as "1500" under TIMESTAMP, index 4.
        assertEquals("1500", event.getStandardPropertyAsString(StandardStringProperties.TIMESTAMP));
        assertEquals("backup", event.getCategory().getName());
        assertEquals(3, event.getCategory().getVersion());
        // An empty property name is refused, although an empty value was accepted above.
        assertThrows(IllegalArgumentException.class, () -> event.setProperty("", "full"));
    }
}
