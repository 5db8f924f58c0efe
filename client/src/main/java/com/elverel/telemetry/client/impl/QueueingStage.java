package com.elverel.telemetry.client.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

/**
 * Takes events from any thread without blocking it, and hands them on in arrival order from one
 * task on the pipeline's executor.
 */
final class QueueingStage extends PipelineStage {

    private static final long DRAIN_PERIOD_MILLISECONDS = 100;

    private final Queue<EventModel> queue = new ConcurrentLinkedQueue<>();

    @Override
    protected void onStart(PipelineStartupInfo startupInfo) {
        scheduleAtFixedRate(() -> {
            List<EventModel> events = new ArrayList<>();
            for (EventModel e = queue.poll(); e != null; e = queue.poll()) {
                events.add(e);
            }
            returnOutput(events);
            return null;
        }, 0, DRAIN_PERIOD_MILLISECONDS, TimeUnit.MILLISECONDS);
    }

    @Override
    public void processInput(List<EventModel> events) {
        queue.addAll(events);
    }
}
