/*
 * A null configuration is expected to give a helper that disallows telemetry and a reporter that
 * leaves the reported event as it was, category included.
 */
package com.elverel.telemetry.helper;

import com.elverel.telemetry.client.ProductUsageEvent;
import com.elverel.telemetry.client.TelemetryEventCategory;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class TelemetryHelperNullConfigurationTest {

    @Test
    void aNullConfigurationGivesTheNoOpReporter() {
        TelemetryHelper helper = TelemetryHelper.getInstance(null);
        ProductUsageEvent event = new ProductUsageEvent(new TelemetryEventCategory("backup", 1));

        helper.getEventReporter().report(event);

        assertFalse(helper.shouldAllowTelemetry());
        assertNotNull(event.getCategory());
    }
}
