/*
 * Where events and user properties are logged; TTPAnalytics writes both to the event log.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

import java.util.Map;

import org.json.JSONObject;

public interface Analytics {
    void setUserProperties(Map<String, String> userProperties);

    void logEvent(long targets, String eventName, JSONObject eventParams, boolean timed);
}
