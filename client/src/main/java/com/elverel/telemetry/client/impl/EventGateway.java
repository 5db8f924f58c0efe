package com.elverel.telemetry.client.impl;

import com.elverel.telemetry.protocol.TfbEventError;

import org.slf4j.Logger;

/**
 * Where the endpoint's errors for single events end up.
 */
final class EventGateway {

    private static final Logger logger = TelemetryLoggerFactory.getLogger(EventGateway.class);

    private EventGateway() {
    }

    /**
     * @param event the event that the error names, or null when it is not known
     */
    static void handleEventErrorResponse(TfbEventError error, EventModel event) {
        logger.warn("event {} of category {} was refused, error code={}, message: {}", error.eventId(),
                event == null ? null : event.getCategoryName(), error.errorCode(), error.message());
    }
}
