package com.privotec.ttplugins.ttpcore.analytics;

import com.privotec.ttplugins.ttpcore.common.TTPEventsFileHandler;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;

import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

/**
 * The plug-in's analytics service. No analytics backend is linked, so events and user properties
 * go to the event log (TTPEventsFileHandler) only, under the Firebase agents.
 */
public class TTPAnalytics implements Analytics {

    /**
     * Each property becomes one event named after it, with {"value": value} as params.
     */
    @Override
    public void setUserProperties(Map<String, String> userProperties) {
        // An empty map writes nothing. Properties are written in the map's iteration order.
        for (Map.Entry<String, String> property : userProperties.entrySet()) {
            TTPEventsFileHandler.getInstance().writeEvent(property.getKey(),
                    TTPEventsFileHandler.AGENT_FIREBASE_USER_PROPERTIES,
                    Collections.singletonMap("value", property.getValue()));
        }
    }

    /**
     * The targets and the timed flag are for an analytics backend; none is linked.
     */
    @Override
    public void logEvent(long targets, String eventName, JSONObject eventParams, boolean timed) {
        // The params are written as given.
        TTPEventsFileHandler.getInstance().writeEvent(eventName, TTPEventsFileHandler.AGENT_FIREBASE, eventParams);
    }
}
