package com.elverel.telemetry.client;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.elverel.telemetry.client.impl.EventModel;

/**
 * Holds a mutable EventModel until the event is reported. After detachModel() the model is null,
 * every setter does nothing and every getter returns null.
 */
public abstract class TelemetryEvent {

    private EventModel model;

    /**
     * A null category fails fast with NullPointerException before any model exists.
     */
    protected TelemetryEvent(TelemetryEventCategory category, byte eventType) {
        Preconditions.checkNotNull(category);
        this.model = new EventModel(category.getName(), category.getVersion(), eventType);
    }

    public TelemetryEventCategory getCategory() {
        if (this.model == null) {
            return null;
        }
        // Builds a fresh category object from the model's name and version on every call.
        return new TelemetryEventCategory(this.model.getCategoryName(), this.model.getCategoryVersion());
    }

    void setProperty(StandardStringProperties name, String value) {
        // Rejects a null or empty value with IllegalArgumentException before the model is touched.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(value));

        if (!Strings.isNullOrEmpty(value) && model != null) {
            model.setStandardProperty(name.getTfbPropertyIndex(), value);
        }
    }

    /**
     * Get value of the property of a given name.
     * If the model is null, returns null.
     *
     * @param name the property name, must not be null or empty
     * @return null if property has never been set or model is null; otherwise, the property's value
     */
    public String getPropertyValueAsString(String name) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(name));

        // Searches custom properties only. Standard properties are read through
        // getStandardPropertyAsString.
        Object property = (model == null) ? null : model.getCustomProperties().get(name);
        return (property == null) ? null : property.toString();
    }

    /**
     * Get value of the given standard property, converted to a string.
     *
     * @param name the standard property, must not be null
     * @return null if property has never been set or model is null; otherwise, the property's value
     */
    public String getStandardPropertyAsString(StandardStringProperties name) {
        Preconditions.checkNotNull(name);

        Object property = (model == null) ? null : model.getStandardProperties().get(name.getTfbPropertyIndex());
        // Long and double values come back through toString, e.g. 1500L becomes "1500".
        return (property == null) ? null : property.toString();
    }

    /**
     * Set property of the given name to a given value.
     * If the string value is null or empty, no change is made.
     * Otherwise, set the property value.
     * if the model is null, nothing happens
     *
     * @param name name of the property, must not be null or empty
     * @param value new value of the property (empty string or null are ignored)
     */
    public void setProperty(String name, String value) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(name));
        if (!Strings.isNullOrEmpty(value) && model != null) {
            model.setProperty(name, value);
        }
    }

    /**
     * Set property of the given name to a given value.
     * If the model is null, nothing happens
     *
     * @param name name of the property, must not be null or empty
     * @param value new value of the property
     */
    public void setProperty(String name, double value) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(name));

        if (model != null) {
            model.setProperty(name, value);
        }
    }

    /**
     * Set property of the given name to a given value.
     * If the model is null, nothing happens
     *
     * @param name name of the property, must not be null or empty
     * @param value new value of the property
     */
    public void setProperty(String name, long value) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(name));

        if (model != null) {
            model.setProperty(name, value);
        }
    }

    /**
     * Set property of the given name to a given value.
     * If the model is null, nothing happens
     *
     * @param name name of the property, must not be null or empty
     * @param value new value of the property, stored as "true" or "false"
     */
    public void setProperty(String name, boolean value) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(name));

        if (model != null) {
            model.setProperty(name, value ? "true" : "false");
        }
    }

    /**
     * Hands the model over and clears this event's reference. A second call returns null, which
     * makes the reporter skip the event.
     */
    EventModel detachModel() {
        EventModel m = model;
        model = null;
        return m;
    }

    protected EventModel getModel() {
        return model;
    }

}
