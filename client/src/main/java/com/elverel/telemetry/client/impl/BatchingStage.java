package com.elverel.telemetry.client.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Hands on a batch once it holds MAX_BATCH_SIZE events, or when the flush period passes with
 * events waiting.
 */
final class BatchingStage extends PipelineStage {

    private static final int MAX_BATCH_SIZE = 100;
    private static final long FLUSH_PERIOD_MILLISECONDS = 1000;

    private List<EventModel> batch = new ArrayList<>();

    @Override
    protected void onStart(PipelineStartupInfo startupInfo) {
        scheduleAtFixedRate(() -> {
            returnOutput(takeBatch(0));
            return null;
        }, FLUSH_PERIOD_MILLISECONDS, FLUSH_PERIOD_MILLISECONDS, TimeUnit.MILLISECONDS);
    }

    @Override
    public void processInput(List<EventModel> events) {
        synchronized (this) {
            batch.addAll(events);
        }
        returnOutput(takeBatch(MAX_BATCH_SIZE));
    }

    /**
     * Takes the waiting events when there are at least minSize of them, else none.
     */
    private synchronized List<EventModel> takeBatch(int minSize) {
        if (batch.size() < minSize) {
            return List.of();
        }
        List<EventModel> full = batch;
        batch = new ArrayList<>();
        return full;
    }
}
