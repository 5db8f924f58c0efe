/*
 * With shareproductusagedata.enabled set to false, the helper is expected to disallow telemetry
 * and to hand out a reporter that leaves the event untouched.
 */
package com.elverel.telemetry.helper;

import com.elverel.core.config.PropertiesAppConfig;
import com.elverel.telemetry.client.ProductUsageEvent;
import com.elverel.telemetry.client.TelemetryEventCategory;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class TelemetryHelperOffTest {

    @Test
    void telemetryOffGivesTheNoOpReporter(@TempDir Path dir) throws Exception {
        // This configuration reads the file once, in its constructor, and turns "false" into
        // Boolean.FALSE.
        TelemetryHelper helper = TelemetryHelper.getInstance(new PropertiesAppConfig(
                Files.writeString(dir.resolve("a.properties"), "shareproductusagedata.enabled=false\n")));
        ProductUsageEvent event = new ProductUsageEvent(new TelemetryEventCategory("backup", 1));

        helper.getEventReporter().report(event);

        assertFalse(helper.shouldAllowTelemetry());
        // A reporter that sends takes the event's model, which leaves it without a category.
        assertNotNull(event.getCategory());
    }
}
