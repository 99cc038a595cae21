/*
 * Opens the GDPR explicit-consent page in a fresh TTPFormWebView for each show call. The GDPR
 * jurisdiction's gdprConsent action is mapped on it, so the page's answer is stored as the user's
 * consent. When the page closes, the consent type then in state is logged as one
 * ttpGdprExplicitConsentForm event, if analytics was given.
 */
package com.privotec.ttplugins.ttprivacysettings.consent;

import android.app.Activity;
import android.util.Log;

import com.privotec.ttplugins.ttpcore.common.TTPFormWebView;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The GDPR explicit-consent page (privacySettings.gdprExplicitConsentUrl): the user's answer goes
 * through the GDPR jurisdiction's action, and is logged when the page closes.
 */
public class TTPGDPRExplicitConsentWebViewForm {
    private static final String TAG = TTPGDPRExplicitConsentWebViewForm.class.getSimpleName();
    /**
     * Passed as logEvent's targets; TTPAnalytics does not use it.
     */
    private static final long ANALYTICS_TARGETS = 4L;

    private final String mUrl;
    private final String mStore;
    private final TTPConsentJurisdictionGDPR mConsentJurisdictionGDPR;
    private final TTPConsentState mConsentState;

    public TTPGDPRExplicitConsentWebViewForm(String url, String store, TTPConsentJurisdictionGDPR consentJurisdictionGDPR, TTPConsentState consentState) {
        mUrl = url;
        mStore = store;
        mConsentJurisdictionGDPR = consentJurisdictionGDPR;
        mConsentState = consentState;
    }

    /**
     * @return false, showing nothing, when offline or without a URL
     */
    public boolean show(boolean isNetworkAvailable, Activity activity, @Nullable Analytics analytics) {
        // TTPServiceManager passes an empty string when gdprExplicitConsentUrl is missing, which
        // lands here.
        if (!isNetworkAvailable || mUrl == null || mUrl.isEmpty()) {
            Log.d(TAG, "show: not shown, network=" + isNetworkAvailable + " url=" + mUrl);
            return false;
        }
        // A new page each call, so two successful calls lay two pages over the Activity.
        TTPFormWebView formWebView = new TTPFormWebView(mStore);
        mConsentJurisdictionGDPR.webFormAddActions(formWebView);
        // Any close, with or without reason data, logs the answer; the reason data itself is not
        // used.
        formWebView.setDelegate(closeReasonData -> {
            if (analytics == null) return;
            try {
                // The state is read at close time, so it reflects an answer the action stored
                // before the close. A page closed without answering logs the restored consent, or
                // UNKNOWN.
                JSONObject answer = new JSONObject().put("consent", mConsentState.getConsentType().name());
                analytics.logEvent(ANALYTICS_TARGETS, "ttpGdprExplicitConsentForm", answer, false);
            } catch (JSONException e) {
                Log.d(TAG, "show: " + e.getMessage());
            }
        });
        formWebView.start(mUrl, activity);
        // True means only that the page was started, not that the user answered.
        return true;
    }
}
