package com.elverel.telemetry.client.impl;

import com.google.common.base.Preconditions;
import com.elverel.telemetry.client.StandardStringProperties;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Chains the queueing, filtering, batching and emitting stages on one shared scheduled executor.
 * The pipeline counts as running exactly while startupInfo is non-null.
 */
public class Pipeline {

    private static final Logger logger = TelemetryLoggerFactory.getLogger(Pipeline.class);

    private static final int SHUTDOWN_WAIT_TIME_SECONDS = 10;
    private static final String ENV_ID_PROPERTY_NAME = "env_id";
    private static final String ENVIRONMENT_EVENT_CATEGORY_NAME = "environment";
    private PipelineStage firstStage;
    private volatile ScheduledExecutorService executor;
    private Object lock = new Object();
    private volatile PipelineStartupInfo startupInfo;

    public void start(PipelineStartupInfo startupInfo) {
        Preconditions.checkNotNull(startupInfo);

        logger.info("Pipeline.start({})", startupInfo);
        synchronized (lock) {
            // Tears down any earlier run first, so start() can be called again to restart.
            shutdown();

            try {
                logger.info("Pipeline starting, startupInfo={}", startupInfo);
                // Set before the stages start, so isRunning() is already true when the environment
                // event is processed.
                this.startupInfo = startupInfo;

                // At least two threads, otherwise half the processors, e.g. 8 processors give 4.
                executor = Executors.newScheduledThreadPool(Math.max(2, Runtime.getRuntime().availableProcessors() / 2));
                // Order matters: events are queued, filtered, batched and then emitted.
                firstStage = buildPipeline(
                        new QueueingStage(),
                        new FilteringStage(),
                        new BatchingStage(),
                        new EmittingStage()
                );
                firstStage.start(startupInfo, executor);
                logger.info("Pipeline is running, startupInfo {}", startupInfo);

                sendEnvironmentEvent(startupInfo);
            } catch (Throwable e) {
                logger.warn("Pipeline start failure ", e);
                // Any start failure shuts down again, leaving isRunning() false.
                shutdown();
            }
        }
    }


    /**
     * Create the sequence of pipeline stages.
     *
     * @param stages the sequence of pipeline stage objects
     * @return the head of the pipeline
     */
    private static PipelineStage buildPipeline(PipelineStage... stages) {
        PipelineStage first = null;
        // Links the stages from back to front, so each one pipes into the next. With no stages it
        // returns null.
        for (int i = stages.length - 1; i >= 0; --i) {
            first = stages[i].pipe(first);
        }
        return first;
    }

    public boolean isRunning() {
        synchronized (lock) {
            return startupInfo != null;
        }
    }

    /**
     * The pipeline gains state:running when start() gets called.
     * The shutdown() method resets that state, turns off the pipeline stages and
     * invalidates the start-up properties. Subsequent events collected via process()
     * are discarded until the start method gets called again.
     * The shutdown() method is safe to call in any state.
     */
    public void shutdown() {
        logger.info("Pipeline.shutdown() starts");
        synchronized (lock) {
            // isRunning() takes the same lock again, which works because Java monitors are
            // reentrant.
            if (!isRunning()) {
                logger.info("Pipeline is not running, shutdown() exits");
                return;
            }

            try {
                logger.info("Pipeline shutting down initiated startupInfo={}", startupInfo);
                if (firstStage != null) {
                    firstStage.shutdown();
                }
                if (executor != null) {
                    executor.shutdown();

                    try {
                        // Waits up to 10 s for running tasks, then interrupts whatever is left.
                        if (!executor.awaitTermination(SHUTDOWN_WAIT_TIME_SECONDS, TimeUnit.SECONDS)) {
                            executor.shutdownNow();
                        }
                    } catch (InterruptedException ex) {
                        logger.warn("Pipeline shutdown timed out ", ex.getMessage());
                        executor.shutdownNow();
                        // Restores the interrupt flag that awaitTermination cleared.
                        Thread.currentThread().interrupt();
                    }
                }
            } finally {
                // Cleared even if a stage's shutdown throws, so the pipeline always ends up not
                // running.
                executor = null;
                firstStage = null;
                startupInfo = null;
            }
        }
    }

    /**
     * Conveys the event to the firstStage. If the pipeline is not running then event gets discarded.
     * @param event the event to process
     */
    public void process(EventModel event) {
        // Holds the lock, so that shutdown() cannot clear startupInfo and firstStage between the
        // check and their use.
        synchronized (lock) {
            if (isRunning()) {
                // Every event gets env_id from the startup info, replacing any custom property of
                // that name.
                event.setProperty(ENV_ID_PROPERTY_NAME, startupInfo.getComputedProperties().getEnvId());
                firstStage.processInput(event);
            }
        }
    }

    /**
     * Sends the environment event, of ENVIRONMENT_EVENT_CATEGORY_NAME category name, describing
     * the environment in which the product is running.
     *
     * @param startupInfo specific to the current product
     */
    private void sendEnvironmentEvent(PipelineStartupInfo startupInfo) {
        ComputedProperties cp = startupInfo.getComputedProperties();
        EventModel event = new EventModel(ENVIRONMENT_EVENT_CATEGORY_NAME, -1, (byte) 0);

        event.setStandardProperty(StandardStringProperties.OS_NAME.getTfbPropertyIndex(), ComputedProperties.getOsName());
        event.setStandardProperty(StandardStringProperties.OS_VERSION.getTfbPropertyIndex(), ComputedProperties.getOsVersion());
        event.setStandardProperty(StandardStringProperties.PRODUCT_FAMILY.getTfbPropertyIndex(), cp.getProductFamilyName());
        event.setStandardProperty(StandardStringProperties.PRODUCT_VERSION.getTfbPropertyIndex(), cp.getProductVersion());
        event.setStandardProperty(StandardStringProperties.HOST_NAME.getTfbPropertyIndex(), cp.getHostName());

        DeploymentInfoImpl deploymentInfo = cp.getDeploymentInfo();
        if (deploymentInfo != null) {
            // Deployment properties are added only when deployment info is present.
            deploymentInfo.setEnvironmentEventProperties(event);
        }

        // Goes through process(), so it is dropped unless the pipeline is running.
        process(event);
    }

}
