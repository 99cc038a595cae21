/*
 * Stand-in for Google's User Messaging Platform (an ad-consent service, not served by any registry
 * here). Only the members this project calls; see ConsentInformation for what it does.
 */
package com.google.android.ump;

import android.content.Context;

import java.util.Map;
import java.util.WeakHashMap;

public final class UserMessagingPlatform {
    private static final Map<Context, ConsentInformation> CONSENT_INFORMATION = new WeakHashMap<>();

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }

    private UserMessagingPlatform() {
    }

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        Context app = context.getApplicationContext();
        ConsentInformation consentInformation = CONSENT_INFORMATION.get(app);
        if (consentInformation == null) {
            consentInformation = new ConsentInformation();
            CONSENT_INFORMATION.put(app, consentInformation);
        }
        return consentInformation;
    }

    /**
     * Succeeds at once, unlike UMP, which loads the form over the network and can call onFailure.
     */
    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener onSuccess,
            OnConsentFormLoadFailureListener onFailure) {
        onSuccess.onConsentFormLoadSuccess(new ConsentForm(getConsentInformation(context)));
    }
}
