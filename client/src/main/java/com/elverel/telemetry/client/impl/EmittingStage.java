/*
 * Final pipeline stage. On start it wraps the shared HTTP client in the header decorator and takes
 * the events URL. Each batch is stamped with one send time, serialized into a FlatBuffers event
 * batch and posted without waiting; the callback gets the events and the request id.
 */
package com.elverel.telemetry.client.impl;

import com.google.flatbuffers.FlatBufferBuilder;
import com.elverel.telemetry.protocol.TfbEventBatch;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;

/**
 * Sends each batch to the endpoint in one request.
 */
final class EmittingStage extends PipelineStage {

    static final String REQUEST_ID_HEADER = "X-Telemetry-Request-Id";

    private HttpEngineClient httpClient;
    private String url;

    @Override
    protected void onStart(PipelineStartupInfo startupInfo) {
        httpClient = new HttpEngineClientComputedPropertiesDecorator(HttpEngineClientProvider.get(), startupInfo);
        url = startupInfo.getEventsUrl();
    }

    @Override
    public void processInput(List<EventModel> events) {
        // One timestamp per batch, so every event in the request carries the same send time.
        long sendTimestamp = Instant.now().toEpochMilli();
        FlatBufferBuilder builder = new FlatBufferBuilder();
        int[] eventOffsets = new int[events.size()];
        for (int i = 0; i < eventOffsets.length; ++i) {
            events.get(i).setSendTimestamp(sendTimestamp);
            // Each event writes itself into the shared builder and returns its offset; the offsets
            // are gathered first because FlatBuffers cannot start the vector while an event table
            // is still being built.
            eventOffsets[i] = events.get(i).buildTfbEvent(builder);
        }
        // finish writes the root offset; sizedByteArray needs it before the bytes form a readable
        // batch.
        builder.finish(TfbEventBatch.createTfbEventBatch(builder, TfbEventBatch.createEventsVector(builder, eventOffsets)));

        // A fresh id per request, set as a header and handed to the callback with the same value.
        String requestId = UUID.randomUUID().toString();
        HttpPost request = new HttpPost(url);
        request.setHeader(REQUEST_ID_HEADER, requestId);
        request.setEntity(new ByteArrayEntity(builder.sizedByteArray(), ContentType.APPLICATION_OCTET_STREAM));
        httpClient.execute(request, new EmittingStageHttpResponseFutureCallback(events, requestId));
    }
}
