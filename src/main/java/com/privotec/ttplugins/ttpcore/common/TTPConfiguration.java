package com.privotec.ttplugins.ttpcore.common;

import org.json.JSONObject;

/**
 * The plug-in's configuration: one JSON object per name (for example "additionalConfig").
 */
public class TTPConfiguration {
    private final JSONObject mConfiguration;

    public TTPConfiguration(JSONObject configuration) {
        // Held as given, so later changes to this object show in later reads.
        mConfiguration = configuration;
    }

    /**
     * A missing or non-object entry gives an empty object.
     */
    public JSONObject getConfiguration(String name) {
        // optJSONObject gives null both for a missing name and for a value that is not an object,
        // such as a string.
        JSONObject configuration = mConfiguration.optJSONObject(name);
        return configuration != null ? configuration : new JSONObject();
    }
}
