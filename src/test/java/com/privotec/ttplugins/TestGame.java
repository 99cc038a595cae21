package com.privotec.ttplugins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.common.TTPEventsFileHandler;
import com.privotec.ttplugins.ttpcore.common.TTPFormWebView;
import com.privotec.ttplugins.ttprivacysettings.consent.ConsentFormType;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPPrivacySettingsDelegate;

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
        // setup takes the Activity through create, start and resume, so it has a content view for
        // pages to be laid over.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Starts the plug-in as the game does, with the two configurations given as JSON text. */
    public static TTPServiceManager.ServiceMap start(Activity activity, String additionalConfig, String privacySettings) throws JSONException {
        // The same shape TTPServiceManager reads. Text that is not a JSON object throws
        // JSONException.
        JSONObject configuration = new JSONObject()
                .put("additionalConfig", new JSONObject(additionalConfig))
                .put("privacySettings", new JSONObject(privacySettings));
        return new TTPServiceManager(activity, configuration).getServiceMap();
    }

    /** The logged events of that agent and name, once at least {@code count} are written (5 s at most). */
    public static JSONArray events(String agent, String eventName, int count) throws Exception {
        JSONArray events = new JSONArray();
        // Up to 100 reads: the first at once, then 50 ms apart, which is 99 × 50 = 4950 ms at
        // most. It returns whatever it has, even fewer than count.
        for (int tries = 0; tries < 100 && events.length() < count; tries++) {
            Thread.sleep(tries == 0 ? 0 : 50);
            String result = TTPEventsFileHandler.getInstance().getEventsFromLogFile(agent, eventName);
            // A result without "events" counts as no events.
            events = new JSONObject(result).optJSONArray("events");
            events = events == null ? new JSONArray() : events;
        }
        return events;
    }

    /** The views of that type over the Activity's content, in the order they were laid. */
    public static <T extends View> List<T> views(Activity activity, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Depth-first, each parent before its children, so views come in the order they were laid.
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

    /** The page laid over the Activity last, or null. */
    public static WebView webView(Activity activity) {
        List<WebView> webViews = views(activity, WebView.class);
        // Pages are added to the content last, so the last one in this order is the newest.
        return webViews.isEmpty() ? null : webViews.get(webViews.size() - 1);
    }

    public static String loadedUrl(Activity activity) {
        // The URL last passed to loadUrl.
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /** What the page's script calls. */
    public static TTPFormWebView page(Activity activity) {
        // The object added with addJavascriptInterface. Calling postMessage on it acts as the
        // page's script would.
        return (TTPFormWebView) shadowOf(webView(activity)).getJavascriptInterface("TTPFormWebView");
    }

    /** A game's privacy delegate that records its calls. */
    public static class Delegate implements TTPPrivacySettingsDelegate {
        /**
         * Calls in order, for example "ready GDPR", then "closed".
         */
        public final List<String> calls = new ArrayList<>();

        @Override
        public void onRemoteConsentModeReady(ConsentFormType consentFormType) {
            calls.add("ready " + consentFormType);
        }

        @Override
        public void onPrivacySettingsPopUpClosed() {
            calls.add("closed");
        }
    }

    public static void setOffline(Activity activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, TTPUtils.isNetworkAvailable gives false, so the explicit-consent
        // page is not shown.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
    }
}
