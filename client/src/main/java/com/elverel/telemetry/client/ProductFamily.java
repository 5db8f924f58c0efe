/*
 * Names the product family; its constant name is what gets sent.
 */
package com.elverel.telemetry.client;

public enum ProductFamily {
    PUBLIC,
    ONLINE,
    SERVER
}
