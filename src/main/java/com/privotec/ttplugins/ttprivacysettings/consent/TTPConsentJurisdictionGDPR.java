package com.privotec.ttplugins.ttprivacysettings.consent;

import com.privotec.ttplugins.ttpcore.common.TTPFormWebView;
import com.privotec.ttplugins.ttpcore.enums.ConsentType;

public class TTPConsentJurisdictionGDPR {
    /**
     * The action name the page posts with its GDPR answer.
     */
    public static final String CONSENT_ACTION = "gdprConsent";
    private final TTPCachedListenableConsentState mConsentState;

    public TTPConsentJurisdictionGDPR(TTPCachedListenableConsentState consentState) {
        mConsentState = consentState;
    }

    /**
     * The page's GDPR answer, {"consentType": "PA"} or any other, becomes the user's explicit PA or
     * NPA consent.
     */
    public void webFormAddActions(TTPFormWebView formWebView) {
        // Anything but exactly "PA" counts as NPA, including "pa", a missing key, or data that
        // failed to parse.
        formWebView.mapAction(CONSENT_ACTION, data -> mConsentState.setUserExplicitConsent(
                ConsentType.PA.name().equals(data.optString("consentType")) ? ConsentType.PA : ConsentType.NPA));
    }
}
