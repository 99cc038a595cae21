/*
 * Stand-in for Google's User Messaging Platform (an ad-consent service, not served by any registry
 * here). Only the members this project calls; see ConsentInformation for what it does.
 */
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;

import androidx.preference.PreferenceManager;

/**
 * A dialog with a consent and a decline button; each stores an all-'1' or all-'0'
 * IABTCF_PurposeConsents for the 11 purposes, makes the status OBTAINED and dismisses the form.
 */
public class ConsentForm {
    private static final int PURPOSES = 11;

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    private final ConsentInformation consentInformation;

    ConsentForm(ConsentInformation consentInformation) {
        this.consentInformation = consentInformation;
    }

    /**
     * A plain dialog that writes only IABTCF_PurposeConsents, unlike UMP's hosted form, which
     * stores the full IABTCF set.
     */
    public void show(Activity activity, OnConsentFormDismissedListener onDismissed) {
        new AlertDialog.Builder(activity)
                .setTitle("Consent (stand-in)")
                .setMessage("Do you consent to the use of your data for personalized ads?")
                .setCancelable(false)
                .setPositiveButton("Consent", (dialog, which) -> answer(activity, '1', onDismissed))
                .setNegativeButton("Do not consent", (dialog, which) -> answer(activity, '0', onDismissed))
                .show();
    }

    private void answer(Activity activity, char purposeConsent, OnConsentFormDismissedListener onDismissed) {
        String purposeConsents = new String(new char[PURPOSES]).replace('\0', purposeConsent);
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(ConsentInformation.PURPOSE_CONSENTS, purposeConsents).apply();
        consentInformation.setConsentStatus(ConsentInformation.ConsentStatus.OBTAINED);
        onDismissed.onConsentFormDismissed(null);
    }
}
