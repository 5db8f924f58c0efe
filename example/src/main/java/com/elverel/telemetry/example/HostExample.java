package com.elverel.telemetry.example;

import com.codahale.metrics.Counter;
import com.elverel.core.config.PropertiesAppConfig;
import com.elverel.telemetry.client.ProductUsageEvent;
import com.elverel.telemetry.client.TelemetryEventCategory;
import com.elverel.telemetry.client.impl.EventMetricRegistry;
import com.elverel.telemetry.helper.TelemetryHelper;

import java.nio.file.Paths;

/**
 * Plays the host server's part. Usage: HostExample PROPERTIES_FILE CATEGORY[:NAME=VALUE,...]...
 * reports one event per argument, waits until the pipeline has sent them and prints the counts.
 */
public final class HostExample {

    public static void main(String[] args) throws Exception {
        TelemetryHelper helper = TelemetryHelper.getInstance(new PropertiesAppConfig(Paths.get(args[0])));
        System.out.println("shouldAllowTelemetry: " + helper.shouldAllowTelemetry());

        for (int i = 1; i < args.length; ++i) {
            String[] categoryAndProperties = args[i].split(":", 2);
            ProductUsageEvent event = new ProductUsageEvent(new TelemetryEventCategory(categoryAndProperties[0], 1));
            if (categoryAndProperties.length > 1) {
                for (String property : categoryAndProperties[1].split(",")) {
                    String[] nameAndValue = property.split("=", 2);
                    event.setProperty(nameAndValue[0], nameAndValue[1]);
                }
            }
            helper.getEventReporter().report(event);
        }

        // The pipeline has sent what it will once the counts stay the same for three seconds.
        Counter processed = EventMetricRegistry.getRegistry().counter(EventMetricRegistry.PROCESSED_EVENT_COUNT);
        Counter failed = EventMetricRegistry.getRegistry().counter(EventMetricRegistry.FAILED_EVENT_COUNT);
        long seen = -1;
        for (int quietSeconds = 0; quietSeconds < 3; ) {
            Thread.sleep(1000);
            long settled = processed.getCount() + failed.getCount();
            quietSeconds = settled == seen ? quietSeconds + 1 : 0;
            seen = settled;
        }
        System.out.println("processed: " + processed.getCount() + ", failed: " + failed.getCount());
        System.exit(0);
    }
}
