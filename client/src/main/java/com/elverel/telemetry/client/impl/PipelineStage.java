package com.elverel.telemetry.client.impl;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * One stage of the pipeline: it takes events, works on them and hands its output to the next
 * stage. All stages share the pipeline's executor.
 */
public abstract class PipelineStage {

    private static final Logger logger = TelemetryLoggerFactory.getLogger(PipelineStage.class);

    private PipelineStage next;
    private ScheduledExecutorService executor;

    PipelineStage pipe(PipelineStage next) {
        this.next = next;
        return this;
    }

    void start(PipelineStartupInfo startupInfo, ScheduledExecutorService executor) {
        this.executor = executor;
        onStart(startupInfo);
        if (next != null) {
            next.start(startupInfo, executor);
        }
    }

    protected void onStart(PipelineStartupInfo startupInfo) {
    }

    public void processInput(EventModel event) {
        processInput(Collections.singletonList(event));
    }

    public abstract void processInput(List<EventModel> events);

    protected void returnOutput(List<EventModel> events) {
        if (next != null && !events.isEmpty()) {
            next.processInput(events);
        }
    }

    /**
     * A run that throws is logged, and the task keeps its schedule.
     */
    protected void scheduleAtFixedRate(Callable<?> task, long initialDelay, long period, TimeUnit unit) {
        executor.scheduleAtFixedRate(() -> {
            try {
                task.call();
            } catch (Exception e) {
                logger.warn("{} task failed", getClass().getSimpleName(), e);
            }
        }, initialDelay, period, unit);
    }

    void shutdown() {
        if (next != null) {
            next.shutdown();
        }
    }
}
