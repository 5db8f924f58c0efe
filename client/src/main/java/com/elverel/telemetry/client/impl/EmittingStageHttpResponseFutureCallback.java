/*
 * Handles the outcome of one HTTP request that carried a batch of events. It records the
 * round-trip time since construction and updates the processed and failed counters in
 * EventMetricRegistry. A 200 response counts every event as processed. A 400 response counts every
 * event as failed and logs the endpoint's error. A 206 response is parsed as a TfbEventErrorSet:
 * each listed error counts one failure and is passed to EventGateway with its matching event, and
 * the rest count as processed. Other status codes go to the superclass. A transport failure or a
 * cancellation counts the whole batch as failed.
 */
package com.elverel.telemetry.client.impl;

import com.google.common.io.ByteStreams;
import com.elverel.telemetry.protocol.TfbEndpointResponseError;
import com.elverel.telemetry.protocol.TfbEventError;
import com.elverel.telemetry.protocol.TfbEventErrorSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.slf4j.Logger;
import org.springframework.http.HttpStatus;

class EmittingStageHttpResponseFutureCallback extends HttpResponseFutureCallback {

    /**
     * Epoch milliseconds taken at construction; the roundtrip_times histogram measures from here
     * to completion.
     */
    private final long sendTime;
    private final String requestId;
    /**
     * The events sent in this request; its size is the count used whenever the whole request
     * succeeds or fails.
     */
    private final Collection<EventModel> events;
    private static final Logger logger = TelemetryLoggerFactory.getLogger(EmittingStageHttpResponseFutureCallback.class);

    public EmittingStageHttpResponseFutureCallback(Collection<EventModel> events, String requestId) {
        super("emitting events ");

        this.events = events;
        sendTime = Instant.now().toEpochMilli();
        this.requestId = requestId;
    }

    @Override
    public void completed(HttpResponse response) {
        EventMetricRegistry.getRegistry().histogram("roundtrip_times")
                .update(Instant.now().toEpochMilli() - sendTime);

        // Declared outside the try so the catch can log it; it stays null when the status code is
        // not recognised.
        HttpStatus status = null;
        try {
            // HttpStatus.valueOf throws IllegalArgumentException for codes Spring does not define.
            // The catch below logs it, so that it does not reach the HTTP client.
            status = HttpStatus.valueOf(response.getStatusLine().getStatusCode());
            switch (status) {
                case PARTIAL_CONTENT:
                    // On 206, counters are updated per event inside the handler rather than here.
                    handlePartialSuccessError(getResponsePayload(response));
                    break;
                case BAD_REQUEST:
                    // A 400 response rejects the whole request, so all its events count as failed.
                    EventMetricRegistry.getRegistry().counter(EventMetricRegistry.FAILED_EVENT_COUNT).inc(events.size());
                    handleBadRequestError(getResponsePayload(response));
                    break;
                case OK:
                    // update statistics
                    EventMetricRegistry.getRegistry().counter(EventMetricRegistry.PROCESSED_EVENT_COUNT).inc(events.size());
                    break;
                // No counter is updated in this class for other status codes.
                default:
                    super.completed(response); // any other status code
                    break;
            }
        } catch (Exception ex) {
            logger.warn("Failure to process response for request_id: {}, status: {}", requestId, status, ex);
        }

    }

    @Override
    public void failed(Exception ex) {
        // The superclass handles the failure first, then the whole batch is counted as failed.
        super.failed(ex);
        // update the statistics
        EventMetricRegistry.getRegistry().counter(EventMetricRegistry.FAILED_EVENT_COUNT).inc(events.size());
    }

    @Override
    public void cancelled() {
        super.cancelled();
        // update the statistics - all events in the request are considered as failed
        EventMetricRegistry.getRegistry().counter(EventMetricRegistry.FAILED_EVENT_COUNT).inc(events.size());
    }

    /**
     * Only logs the endpoint's error code and message; the caller has already counted the
     * failures.
     */
    private void handleBadRequestError(ByteBuffer payload) throws IOException {
        TfbEndpointResponseError endpointError = TfbEndpointResponseError.getRootAsTfbEndpointResponseError(payload);
        logger.warn(
                "request: {},  telemetry error code={}, message: {}",
                requestId,
                endpointError.errorCode(), endpointError.message());

    }

    /**
     * Events are keyed by id so each error can find its event; an error id that matches no event
     * passes null to EventGateway. Duplicate ids collapse to one entry, so the processed count
     * uses the map size. Example: 10 distinct events and 3 errors give failed +3 and processed +7.
     * If the errors equal or outnumber the events, processed is left unchanged.
     */
    private void handlePartialSuccessError(ByteBuffer payload) throws IOException {
        TfbEventErrorSet tfbErrors = TfbEventErrorSet.getRootAsTfbEventErrorSet(payload);
        logger.warn("request: {} has {} failed events", requestId, tfbErrors.errorsLength());

        Map<Long, EventModel> eventMap = new HashMap<>();
        events.forEach(e -> eventMap.put(e.getId(), e));

        for (int i = 0; i < tfbErrors.errorsLength(); ++i) {
            // update statistics
            EventMetricRegistry.getRegistry().counter(EventMetricRegistry.FAILED_EVENT_COUNT).inc();

            TfbEventError error = tfbErrors.errors(i);
            EventGateway.handleEventErrorResponse(error, eventMap.get(error.eventId()));
        }
        // update statistics
        if (eventMap.size() - tfbErrors.errorsLength() > 0) {
            EventMetricRegistry.getRegistry().counter(EventMetricRegistry.PROCESSED_EVENT_COUNT).inc(eventMap.size() - tfbErrors.errorsLength());
        }
    }

    /**
     * Return the entire response body or {@code null}.
     */
    private static ByteBuffer getResponsePayload(HttpResponse result) throws IOException {

        HttpEntity entity = result.getEntity();

        if (entity == null) {
            // With no entity this returns null, which is then handed to the Tfb parser.
            return null;
        }

        // try-with-resources closes the content stream after the whole body has been read into
        // memory.
        try (InputStream is = entity.getContent()) {
            byte[] bytes = ByteStreams.toByteArray(is);
            return ByteBuffer.wrap(bytes);
        }
    }


}
