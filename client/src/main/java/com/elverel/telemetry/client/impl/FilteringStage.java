/*
 * Pipeline stage that drops events whose category the current PipelineConfiguration does not
 * allow, and applies that configuration's scrubbing to the rest before passing them on. The
 * configuration starts as FULL_RESTRICTIONS. onStart downloads it synchronously, with retries, and
 * falls back to FULL_RESTRICTIONS if every attempt fails. It then schedules a periodic
 * asynchronous refresh whose callback replaces the configuration. Processing threads and refresh
 * callbacks share the volatile configuration field.
 */
package com.elverel.telemetry.client.impl;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.RetryPolicy;

import org.slf4j.Logger;

public final class FilteringStage extends PipelineStage {

    /**
     * Volatile because refresh callbacks replace it while processInput reads it on other threads.
     */
    private volatile PipelineConfiguration pipelineConfiguration = PipelineConfiguration.FULL_RESTRICTIONS;
    private PipelineConfigurationRefresher refresher;
    private static final Logger logger = TelemetryLoggerFactory.getLogger(FilteringStage.class);
    private HttpEngineClient httpClient;
    /**
     * Counts retries after the first attempt, so the initial download is tried at most four times.
     */
    private static final int MAX_RETRIES = 3;

    @Override
    public void processInput(List<EventModel> events) {
        List<EventModel> allowedEvents = events.stream()
            .filter(e -> pipelineConfiguration.isEventCategoryAllowed(e.getCategoryName()))
            .collect(Collectors.toList());
        // Scrubbing changes the allowed events in place before they are passed on.
        allowedEvents.forEach(e -> pipelineConfiguration.applyScrubbing(e));

        returnOutput(allowedEvents);
     }

    private void updatePipelineConfiguration(PipelineConfiguration c) {
        // A null result from the refresher falls back to the strictest configuration rather than
        // keeping the previous one.
        if (c == null) {
            c = PipelineConfiguration.FULL_RESTRICTIONS;
        }
        logger.info("Updating pipeline configuration: {}", c);
        pipelineConfiguration = c;
    }


    @Override
    public void onStart(PipelineStartupInfo startupInfo) {
        // Both must be set before the initial download and the scheduled task, because both use
        // them.
        refresher = new PipelineConfigurationRefresher(startupInfo);
        httpClient = new HttpEngineClientComputedPropertiesDecorator(HttpEngineClientProvider.get(), startupInfo);

        // Retries on any Throwable, with backoff starting at 1 second and doubling up to 10, so
        // onStart may block for several seconds.
        RetryPolicy retryPolicy = new RetryPolicy()
                .retryOn(Throwable.class)
                .withBackoff(1, 10, TimeUnit.SECONDS)
                .withMaxRetries(MAX_RETRIES);


        // initial configuration download, retried synchronously
        try{
            Failsafe.with(retryPolicy).run(() -> {
                    // Assigned directly, so a successful first download is not logged the way
                    // updatePipelineConfiguration logs later updates.
                    pipelineConfiguration = refresher.downloadPipelineConfiguration(httpClient);
                });
        } catch(Throwable ex){
            logger.warn("Failed to initialize pipeline configuration", ex);
            updatePipelineConfiguration(PipelineConfiguration.FULL_RESTRICTIONS);
        }

        // establish the timer task that downloads configuration every specified minutes without waiting for the result
        scheduleAtFixedRate(() -> {
                // Passes the ETag of the configuration currently in use. The first run comes one
                // full period after start, because the initial delay equals the period.
                refresher.downloadPipelineConfigurationAsync(httpClient, pipelineConfiguration.getETag(), new PipelineConfigurationRefresher.Callback() {
                    @Override
                    public void update(PipelineConfiguration c) {
                        updatePipelineConfiguration(c);
                    }
                });

                return null;
            }, startupInfo.getPipelineConfigurationDownloadPeriodInMinutes(),
               startupInfo.getPipelineConfigurationDownloadPeriodInMinutes(), TimeUnit.MINUTES);

    }
}
