package com.privotec.ttplugins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;

import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.common.TTPEventsFileHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/** What the tests share: the game's start on a Robolectric Activity, and reading its results. */
public final class TestGame {
    private TestGame() {
    }

    public static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Starts the plug-in as the game does, with the two configurations given as JSON text. */
    public static TTPServiceManager.ServiceMap start(Activity activity, String additionalConfig, String privacySettings) throws JSONException {
        JSONObject configuration = new JSONObject()
                .put("additionalConfig", new JSONObject(additionalConfig))
                .put("privacySettings", new JSONObject(privacySettings));
        return new TTPServiceManager(activity, configuration).getServiceMap();
    }

    /** The logged events of that agent and name, once at least {@code count} are written (5 s at most). */
    public static JSONArray events(String agent, String eventName, int count) throws Exception {
        JSONArray events = new JSONArray();
        for (int tries = 0; tries < 100 && events.length() < count; tries++) {
            Thread.sleep(tries == 0 ? 0 : 50);
            String result = TTPEventsFileHandler.getInstance().getEventsFromLogFile(agent, eventName);
            events = new JSONObject(result).optJSONArray("events");
            events = events == null ? new JSONArray() : events;
        }
        return events;
    }

    /** The views of that type over the Activity's content, in the order they were laid. */
    public static <T extends View> List<T> views(Activity activity, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(activity.findViewById(android.R.id.content), type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    public static void setOffline(Activity activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
    }
}
