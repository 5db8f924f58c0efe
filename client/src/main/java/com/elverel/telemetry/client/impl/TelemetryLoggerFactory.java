/*
 * Delegates straight to SLF4J's LoggerFactory; the impl classes shown get their loggers here.
 */
package com.elverel.telemetry.client.impl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TelemetryLoggerFactory {

    private TelemetryLoggerFactory() {
    }

    public static Logger getLogger(Class<?> clazz) {
        return LoggerFactory.getLogger(clazz);
    }
}
