/*
 * Consent provider on top of the web-form base that always reports personalized-ads and
 * personal-data consent as granted. It notes from each server response whether GDPR consent is
 * still unknown, and it either shows the GDPR explicit-consent web view itself or passes the
 * requested form type on to the delegate. The base is created with the TCF form turned off.
 */
package com.privotec.ttplugins.ttprivacysettings.providers;

import android.util.Log;

import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.enums.ConsentType;
import com.privotec.ttplugins.ttpcore.enums.JurisdictionType;
import com.privotec.ttplugins.ttpcore.interfaces.PopupNotifier;
import com.privotec.ttplugins.ttprivacysettings.consent.ConsentFormType;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPCachedListenableConsentState;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPConsentState;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPGDPRExplicitConsentWebViewForm;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPPrivacySettingsDelegate;

public class ConsentProviderTTP extends ConsentProviderTTPWebForm {
    private static final String TAG = ConsentProviderTTP.class.getSimpleName();

    /**
     * Fixed at construction. It picks which branch showConsentForm takes.
     */
    private final boolean mUsePSDKGDPRPopups;
    private boolean mIsConsentRequired;


    public ConsentProviderTTP(TTPAppInfo ttpAppInfo, TTPCachedListenableConsentState cachedListenableConsentState, String store, boolean usePSDKGDPRPopups)
    {
        super(ttpAppInfo, cachedListenableConsentState, store, false);
        mUsePSDKGDPRPopups = usePSDKGDPRPopups;
    }

    @Override
    public void handleServerResponse(TTPConsentState consentState, ConsentType consentType, JurisdictionType jurisdictionType) {
        // Set to true only for UNKNOWN consent under GDPR; for example, PA under GDPR or UNKNOWN
        // under CCPA gives false. It is recomputed on every response.
        mIsConsentRequired = consentType == ConsentType.UNKNOWN && jurisdictionType == JurisdictionType.GDPR;

        consentState.setConsent(consentType, jurisdictionType);
    }

    /**
     * Returns true whatever the stored consent state is; the same holds for the next method.
     */
    @Override
    public boolean hasUserConsentedToPersonalizedAds() {
        return true;
    }

    @Override
    public boolean hasUserGrantedConsentToPersonalData() {
        return true;
    }

    public boolean isConsentRequired() {
        return mIsConsentRequired;
    }

    @Override
    public void showConsentForm(TTPPrivacySettingsDelegate delegate, ConsentFormType consentFormType, TTPGDPRExplicitConsentWebViewForm gdprExplicitConsentWebViewForm) {
        // If the form reports that it was shown, popups are paused and the delegate is told NONE.
        // If show returns false, the delegate gets no callback at all.
        if(mUsePSDKGDPRPopups){
            boolean showRes = gdprExplicitConsentWebViewForm.show(isNetworkAvailable(), mAppInfo.getActivity(), mAnalytics);

            if (showRes) {
                if (mPopupNotifier != null)
                    mPopupNotifier.requestPopupAction(PopupNotifier.Action.PAUSE, getClass().getSimpleName());

                if (delegate != null)
                    delegate.onRemoteConsentModeReady(ConsentFormType.NONE); // Skip other forms
            }
        } else {
            if(delegate != null) {
                delegate.onRemoteConsentModeReady(consentFormType);
            }
        }
    }

    @Override
    public void manageConsent() {
        // Nothing to manage in this provider, only logged
        Log.d(TAG, "manageConsent::");
    }

    @Override
    public void showPrivacySettings(String url, TTPPrivacySettingsDelegate delegate) {
        Log.d(TAG, "showPrivacySettings::");
        // The settings form opens only once consent has resolved to PA or NPA; any other state is
        // logged and the method returns.
        if (mConsentState.getConsentType() != ConsentType.NPA && mConsentState.getConsentType() != ConsentType.PA) {
            Log.e(TAG, "showPrivacySettings: won't show privacy settings dialog. Consent mode is: " + mConsentState.getConsentType().toString());
            return;
        }

        showPrivacyFormWebView(url, delegate, null);
    }
}
