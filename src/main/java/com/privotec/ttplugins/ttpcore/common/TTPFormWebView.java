/*
 * Shows a JavaScript-enabled WebView over the Activity's content and routes messages from the
 * page's script. start adds and loads the page on the UI thread. postMessage parses the JSON data
 * and dispatches it on the UI thread. closeWebView removes the page and tells the delegate.
 * Actions are mapped by name before the page sends them. start must run before postMessage or
 * closeWebView, because both use the Activity it stores.
 */
package com.privotec.ttplugins.ttpcore.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A web page laid over the Activity. The page calls TTPFormWebView.postMessage(actionName, json):
 * "close" closes the page, any other mapped action runs with the parsed data.
 */
public class TTPFormWebView {
    private static final String TAG = TTPFormWebView.class.getSimpleName();
    /**
     * The name the page's script calls through; tests fetch the interface by the same name.
     */
    private static final String JAVASCRIPT_INTERFACE = "TTPFormWebView";
    /**
     * Checked before the mapped actions, so an action mapped under "close" never runs.
     */
    private static final String CLOSE_ACTION = "close";

    public interface Action {
        void run(JSONObject data);
    }

    public interface Delegate {
        void onClose(@Nullable JSONObject closeReasonData);
    }

    public static class TTPFormAction {
        public final String actionName;
        public final Action action;

        public TTPFormAction(String actionName, Action action) {
            this.actionName = actionName;
            this.action = action;
        }
    }

    /**
     * One action per name; mapping the same name again replaces the earlier action.
     */
    private final Map<String, Action> mActions = new HashMap<>();
    private Delegate mDelegate;
    private Activity mActivity;
    private WebView mWebView;

    /**
     * @param store the app store; the pages get it in their query
     */
    public TTPFormWebView(String store) {
        Log.d(TAG, "TTPFormWebView: store=" + store);
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void mapAction(String actionName, Action action) {
        mActions.put(actionName, action);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void start(String url, Activity activity) {
        Log.d(TAG, "start: " + url);
        // Stored before the UI-thread post, so postMessage and closeWebView have an Activity to
        // post to.
        mActivity = activity;
        activity.runOnUiThread(() -> {
            mWebView = new WebView(activity);
            mWebView.getSettings().setJavaScriptEnabled(true);
            // The page can call only methods marked @JavascriptInterface on this object, which
            // here is postMessage.
            mWebView.addJavascriptInterface(this, JAVASCRIPT_INTERFACE);
            // Added to android.R.id.content at full size, so the page covers the game's content.
            ViewGroup contentView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
            contentView.addView(mWebView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mWebView.loadUrl(url);
        });
    }

    /**
     * Called by the page, off the UI thread; the action runs on the UI thread.
     */
    @JavascriptInterface
    public void postMessage(String actionName, String data) {
        Log.d(TAG, "postMessage: " + actionName + " " + data);
        JSONObject dataObject;
        try {
            // Text that is not a JSON object, for example "yes", becomes an empty object, so
            // actions always get non-null data.
            dataObject = new JSONObject(data);
        } catch (JSONException e) {
            dataObject = new JSONObject();
        }
        // An effectively final copy, which the lambda below needs.
        JSONObject actionData = dataObject;
        mActivity.runOnUiThread(() -> {
            // A name that is neither "close" nor mapped is dropped without a log.
            if (CLOSE_ACTION.equals(actionName)) {
                closeWebView(actionData);
            } else if (mActions.containsKey(actionName)) {
                mActions.get(actionName).run(actionData);
            }
        });
    }

    /**
     * Removes the page and tells the delegate, once.
     */
    public void closeWebView(@Nullable JSONObject data) {
        // Posted to the UI thread. Once mWebView is null, later calls return early, so the
        // delegate is told at most once per page.
        mActivity.runOnUiThread(() -> {
            if (mWebView == null) return;
            ((ViewGroup) mWebView.getParent()).removeView(mWebView);
            mWebView.destroy();
            // Cleared before the delegate runs, so a close from within onClose does nothing.
            mWebView = null;
            if (mDelegate != null)
                mDelegate.onClose(data);
        });
    }
}
