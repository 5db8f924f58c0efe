package com.elverel.telemetry.client;

/**
 * The standard properties, each sent under its fixed index instead of a name.
 */
public enum StandardStringProperties {
    PRODUCT_FAMILY(2),
    PRODUCT_VERSION(3),
    // ProductUsageEvent stores epoch milliseconds here as a long.
    TIMESTAMP(4),
    HOST_NAME(5),
    OS_NAME(14),
    OS_VERSION(15);

    private final int tfbPropertyIndex;

    StandardStringProperties(int tfbPropertyIndex) {
        this.tfbPropertyIndex = tfbPropertyIndex;
    }

    public int getTfbPropertyIndex() {
        return tfbPropertyIndex;
    }
}
