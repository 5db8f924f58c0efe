/*
 * Holds one event's category name, version, type, a JVM-wide id and two property maps: custom
 * properties keyed by name and standard properties keyed by integer index. Callers fill the maps
 * through the setters or the live maps returned by the getters. buildTfbEvent then writes each
 * String, Long or Double entry as a TfbProperty into a FlatBufferBuilder, standard entries before
 * custom ones, then writes the properties vector and the TfbEvent table, and returns the table's
 * offset.
 */
package com.elverel.telemetry.client.impl;

import com.google.common.base.Preconditions;
import com.google.flatbuffers.FlatBufferBuilder;
import com.elverel.telemetry.protocol.TfbDoubleValue;
import com.elverel.telemetry.protocol.TfbEvent;
import com.elverel.telemetry.protocol.TfbLongValue;
import com.elverel.telemetry.protocol.TfbProperty;
import com.elverel.telemetry.protocol.TfbPropertyKey;
import com.elverel.telemetry.protocol.TfbPropertyValue;
import com.elverel.telemetry.protocol.TfbStandardPropertyKey;
import com.elverel.telemetry.protocol.TfbStringPropertyKey;
import com.elverel.telemetry.protocol.TfbStringValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Mutable, unsynchronized event data, serialized into a FlatBuffers TfbEvent when sent.
 */
public class EventModel {

    /**
     * Ids start at 1 and are shared by all events in the JVM. Partial-success responses are
     * matched back to events by this id.
     */
    private final static AtomicLong sequenceIdGenerator = new AtomicLong(1);

    private final String categoryName;
    private final int categoryVersion;
    private final byte type;
    /**
     * Assigned once in the constructor and written as the TfbEvent id.
     */
    private final long id;
    /**
     * Stays 0 until setSendTimestamp is called and is serialized as-is.
     */
    private long sendTimestamp;
    /**
     * Values must be String, Long or Double. Any other type is skipped during serialization.
     */
    private final Map<String, Object> customProperties = new HashMap<>();
    /**
     * Keyed by the index the caller passes; each key is written as a TfbStandardPropertyKey
     * holding that index.
     */
    private final Map<Integer, Object> standardProperties = new HashMap<>();

    public EventModel(String categoryName, int categoryVersion, byte type) {
        this.categoryName = categoryName;
        this.type = type;
        this.categoryVersion = categoryVersion;

        // getAndIncrement returns the value before the increment, so the first event gets 1 and
        // the second gets 2, and concurrent constructions still get distinct ids.
        id = sequenceIdGenerator.getAndIncrement();
    }

    public long getId() {
        return id;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public int getCategoryVersion() {
        return categoryVersion;
    }

    public void setSendTimestamp(long sendTimestamp) {
        this.sendTimestamp = sendTimestamp;
    }

    public void setProperty(String name, String value) {
        customProperties.put(name, value);
    }

    /**
     * A primitive double argument boxes to Double and resolves to this overload. A null value is
     * stored, but it fails every instanceof check and is left out when serialized.
     */
    public void setProperty(String name, Double value) {
        customProperties.put(name, value);
    }

     public void setProperty(String name, Long value) {
         // Only this overload rejects a null name.
         Preconditions.checkArgument(name != null);
         customProperties.put(name, value);
     }

    /**
     * Touches custom properties only, and does nothing if the name is absent.
     */
    void removeProperty(String name) {
        customProperties.remove(name);
    }

    /**
     * All overloads share one map keyed by index. A later call with another value type replaces
     * the earlier value.
     */
    public void setStandardProperty(int tfbPropertyIndex, String value) {
        standardProperties.put(tfbPropertyIndex, value);
    }

    /**
     * The primitive is boxed to Double, so the value is serialized as a TfbDoubleValue.
     */
    public void setStandardProperty(int tfbPropertyIndex, double value) {
        standardProperties.put(tfbPropertyIndex, value);
    }

    /**
     * The primitive is boxed to Long; for example, an epoch-millisecond timestamp stored here is
     * serialized as a TfbLongValue.
     */
    public void setStandardProperty(int tfbPropertyIndex, long value) {
        standardProperties.put(tfbPropertyIndex, value);
    }

    /**
     * Returns the live map, so changes made through it affect what gets serialized.
     */
    public Map<String, Object> getCustomProperties() {
        return customProperties;
    }

    /**
     * Also the live map: puts made through it are serialized like values set through
     * setStandardProperty.
     */
    public Map<Integer, Object> getStandardProperties() {
        return standardProperties;
    }

    /**
     * FlatBuffers needs nested objects finished before the table that refers to them, so each key,
     * string and value is built as an argument before createTfbProperty starts its table. The
     * result is an offset into the builder, not a finished buffer.
     */
    int buildTfbEvent(FlatBufferBuilder builder) {
        List<Integer> propertyIndexes = new ArrayList<>();
        // HashMap iteration order, so the order of properties in the vector is unspecified.
        for (int key : standardProperties.keySet()) {
            // Each branch reads the map again by key, and the instanceof chain picks the value
            // union type from the stored object's class.
            if (standardProperties.get(key) instanceof String) {
                int idx = TfbProperty.createTfbProperty(builder, TfbPropertyKey.TfbStandardPropertyKey,
                                                            TfbStandardPropertyKey.createTfbStandardPropertyKey(
                                                                builder, key),
                                                            TfbPropertyValue.TfbStringValue,
                                                            TfbStringValue.createTfbStringValue(builder,
                                                                builder.createString((String) standardProperties.get(key))));
                propertyIndexes.add(idx);
            } else if (standardProperties.get(key) instanceof Long) {
                int idx = TfbProperty.createTfbProperty(builder, TfbPropertyKey.TfbStandardPropertyKey,
                                                           TfbStandardPropertyKey.createTfbStandardPropertyKey(builder, key),
                                                           TfbPropertyValue.TfbLongValue,
                                                           TfbLongValue.createTfbLongValue(builder, (Long) standardProperties.get(key)));
                propertyIndexes.add(idx);
            } else if (standardProperties.get(key) instanceof  Double) {
                int idx = TfbProperty.createTfbProperty(builder, TfbPropertyKey.TfbStandardPropertyKey, TfbStandardPropertyKey.createTfbStandardPropertyKey(builder, key),
                                                      TfbPropertyValue.TfbDoubleValue, TfbDoubleValue.createTfbDoubleValue(builder, (Double) standardProperties.get(key)));
                propertyIndexes.add(idx);
            }
        }
        // Custom keys are written as strings, so a custom name and a standard index can both
        // appear in one event without clashing.
        for (String key : customProperties.keySet()) {
            if (customProperties.get(key) instanceof String) {
                int idx = TfbProperty.createTfbProperty(builder, TfbPropertyKey.TfbStringPropertyKey, TfbStringPropertyKey.createTfbStringPropertyKey(builder, builder.createString(key)),
                                                      TfbPropertyValue.TfbStringValue, TfbStringValue.createTfbStringValue(builder, builder.createString((String) customProperties.get(key))));
                propertyIndexes.add(idx);
            } else if (customProperties.get(key) instanceof Long) {
                int idx = TfbProperty.createTfbProperty(builder, TfbPropertyKey.TfbStringPropertyKey, TfbStringPropertyKey.createTfbStringPropertyKey(builder, builder.createString(key)),
                                                      TfbPropertyValue.TfbLongValue, TfbLongValue.createTfbLongValue(builder, (Long) customProperties.get(key)));
                propertyIndexes.add(idx);
            } else if (customProperties.get(key) instanceof Double) {
                int idx = TfbProperty.createTfbProperty(builder, TfbPropertyKey.TfbStringPropertyKey, TfbStringPropertyKey.createTfbStringPropertyKey(builder,builder.createString(key)),
                                                      TfbPropertyValue.TfbDoubleValue, TfbDoubleValue.createTfbDoubleValue(builder, (Double) customProperties.get(key)));
                propertyIndexes.add(idx);
            }
        }

        // The properties vector is written only after every property offset exists.
        int propertiesVectorOffset = TfbEvent.createPropertiesVector(builder, propertyIndexes.stream().mapToInt(i -> i).toArray());
        // The cast keeps only the low 16 bits of categoryVersion, so 70000 becomes 4464, while -1
        // stays -1. The category name string is created as an argument before the event table
        // starts.
        return TfbEvent.createTfbEvent(builder,
                                       id,
                                       type,
                                       builder.createString(categoryName),
                                       (short)categoryVersion,
                                       propertiesVectorOffset,
                                       sendTimestamp);
    }
}
