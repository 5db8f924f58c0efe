/*
 * Parses the endpoint's JSON into a set of allowed category names and a set of scrubbed property
 * names, and keeps the ETag the document came with. Callers ask whether a category may be sent and
 * let it remove the named properties from an event.
 */
package com.elverel.telemetry.client.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * What the endpoint allows, read from a JSON document such as
 * {"allowedCategories": ["backup"], "scrubbedProperties": ["user_name"]}.
 */
final class PipelineConfiguration {

    /**
     * Allows no category.
     */
    static final PipelineConfiguration FULL_RESTRICTIONS = new PipelineConfiguration(new HashSet<>(), new HashSet<>(), null);

    /**
     * Jackson's ObjectMapper is thread-safe once configured, so one shared instance serves every
     * parse.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    private final Set<String> allowedCategories;
    private final Set<String> scrubbedProperties;
    /**
     * Null when the response had no ETag, and in FULL_RESTRICTIONS; the refresher then sends no
     * If-None-Match.
     */
    private final String eTag;

    private PipelineConfiguration(Set<String> allowedCategories, Set<String> scrubbedProperties, String eTag) {
        this.allowedCategories = allowedCategories;
        this.scrubbedProperties = scrubbedProperties;
        this.eTag = eTag;
    }

    static PipelineConfiguration parse(byte[] json, String eTag) throws IOException {
        JsonNode root = mapper.readTree(json);
        // path yields a missing node for an absent key, not null, so a document without either key
        // gives an empty set; an empty allowed set refuses every category.
        return new PipelineConfiguration(names(root.path("allowedCategories")), names(root.path("scrubbedProperties")), eTag);
    }

    private static Set<String> names(JsonNode array) {
        Set<String> names = new HashSet<>();
        // asText gives the text form of each element, e.g. 5 becomes "5"; duplicate names collapse
        // in the set.
        array.forEach(n -> names.add(n.asText()));
        return names;
    }

    boolean isEventCategoryAllowed(String categoryName) {
        // Exact, case-sensitive match on the category name.
        return allowedCategories.contains(categoryName);
    }

    /**
     * Removes the custom properties that the configuration names.
     */
    void applyScrubbing(EventModel event) {
        scrubbedProperties.forEach(event::removeProperty);
    }

    String getETag() {
        return eTag;
    }

    @Override
    public String toString() {
        return "PipelineConfiguration{allowedCategories=" + allowedCategories + ", scrubbedProperties="
                + scrubbedProperties + ", eTag=" + eTag + "}";
    }
}
