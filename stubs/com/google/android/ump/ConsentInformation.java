/*
 * Stand-in for Google's User Messaging Platform (an ad-consent service, not served by any registry
 * here). Only the members this project calls; see ConsentInformation for what it does.
 */
package com.google.android.ump;

import android.app.Activity;

import androidx.preference.PreferenceManager;

/**
 * One per app. The status is UNKNOWN until an update; an update makes it OBTAINED when the default
 * preferences hold IABTCF_PurposeConsents, else REQUIRED, and always succeeds. A form is always
 * available.
 */
public class ConsentInformation {
    static final String PURPOSE_CONSENTS = "IABTCF_PurposeConsents";

    public static final class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    private int consentStatus = ConsentStatus.UNKNOWN;

    public int getConsentStatus() {
        return consentStatus;
    }

    void setConsentStatus(int consentStatus) {
        this.consentStatus = consentStatus;
    }

    public boolean isConsentFormAvailable() {
        return true;
    }

    /**
     * Runs at once and always succeeds, unlike UMP, which asks a server and can report failure.
     */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
        boolean stored = PreferenceManager.getDefaultSharedPreferences(activity).contains(PURPOSE_CONSENTS);
        consentStatus = stored ? ConsentStatus.OBTAINED : ConsentStatus.REQUIRED;
        onSuccess.onConsentInfoUpdateSuccess();
    }
}
