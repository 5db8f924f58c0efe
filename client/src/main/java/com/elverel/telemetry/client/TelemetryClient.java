/*
 * Static entry point that runs one shared Pipeline and hands out the reporter callers send events
 * to. start creates and starts the pipeline once, and later calls only log. getReporter returns a
 * reporter that hands each event's model to the pipeline, or a no-op reporter. Call order matters:
 * before start, getReporter returns the no-op without caching it. The first call after start
 * caches whichever reporter fits the pipeline's state at that moment, and every later call returns
 * it.
 */
package com.elverel.telemetry.client;

import com.elverel.telemetry.client.impl.EventModel;
import com.elverel.telemetry.client.impl.Pipeline;
import com.elverel.telemetry.client.impl.TelemetryLoggerFactory;

import org.slf4j.Logger;

public final class TelemetryClient {

    private static final Object lock = new Object();
    private static final Logger logger = TelemetryLoggerFactory.getLogger(TelemetryClient.class);
    /**
     * Read without the lock in start and getReporter, so it must be volatile for those unlocked
     * null checks to see the assignment.
     */
    private volatile static Pipeline pipeline; // this is created only once in start() function
    /**
     * Written only under lock; once set, it is returned for all later calls, whatever the pipeline
     * does afterwards.
     */
    private volatile static IEventReporter cachedReporter;
    private static final IEventReporter NO_OP_EVENTREPORTER = new IEventReporter() {
        @Override
        public void report(ProductUsageEvent e) {
            // do nothing when no telemetry support
        }
    };


    public static void start(StartupInfo startupInfo) {
        logger.info("TelemetryClient.start({})", startupInfo);
        if (pipeline == null) {
            synchronized (lock) {
                // The second check, under the lock, stops two concurrent first calls from each
                // building a pipeline.
                if (pipeline == null) {
                    // The field is assigned before start runs, so a pipeline that fails to start
                    // is still kept, and later start calls only log.
                    pipeline = new Pipeline();

                    logger.info("TelemetryClient: starting the pipeline");
                    pipeline.start(startupInfo.getPipelineStartupInfo());
                    if(pipeline.isRunning()) {
                        logger.info("Telemetry pipeline in running");
                    }else{
                        logger.warn("Telemetry pipeline is not running");
                    }
                } else {
                    logger.info("TelemetryClient.start({}) was already executed", startupInfo);
                }
            }
        } else {
            logger.info("TelemetryClient.start({}) was already executed", startupInfo);
        }
    }

    private TelemetryClient() {
    }

    public static IEventReporter getReporter() {
        if (cachedReporter != null) {
            return cachedReporter;
        }
        // default implementation which does not do anything
        if (pipeline == null) {
            // Nothing is cached on this path, so a call made after start can still get the
            // pipeline-backed reporter.
            return NO_OP_EVENTREPORTER;
        }
        synchronized (lock) {
            if (cachedReporter == null) {
                if (pipeline.isRunning()) {
                    logger.info("Setting cached reporter to use the pipeline");
                    cachedReporter = new IEventReporter() {
                        @Override
                        public void report(ProductUsageEvent e) {
                            // Detaching clears the event's model, so reporting the same event
                            // twice sends it once; the second call gets null and does nothing.
                            EventModel eventModel = e.detachModel();
                            if (eventModel != null) {
                                pipeline.process(eventModel);
                            }
                        }
                    };
                } else {
                    logger.info("Setting cached reporter to NO_OP because the pipeline is not running");
                    // This no-op choice stays cached for every later call.
                    cachedReporter = NO_OP_EVENTREPORTER;
                }
            }
            return cachedReporter;
        }
    }

}
