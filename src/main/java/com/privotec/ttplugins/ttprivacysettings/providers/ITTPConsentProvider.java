/*
 * The operations a consent provider offers: reading whether the user consented, showing consent
 * forms and privacy settings to a game delegate, and taking a server's consent answer.
 * TTPServiceManager wires one up with setJurisdictionProviders and then setAdditionalServices,
 * calls manageConsent after that, and registers it in the service map under this interface.
 */
package com.privotec.ttplugins.ttprivacysettings.providers;

import com.privotec.ttplugins.ttpcore.enums.ConsentType;
import com.privotec.ttplugins.ttpcore.enums.JurisdictionType;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.PopupNotifier;
import com.privotec.ttplugins.ttprivacysettings.audience.TTPAudience;
import com.privotec.ttplugins.ttprivacysettings.consent.ConsentFormType;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPConsentJurisdictionCCPA;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPConsentJurisdictionGDPR;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPConsentState;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPGDPRExplicitConsentWebViewForm;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPPrivacySettingsDelegate;

/**
 * A source of the user's consent (TTP or UMP), chosen by privacySettings.consentProvider.
 */
public interface ITTPConsentProvider {
    void handleServerResponse(TTPConsentState consentState, ConsentType consentType, JurisdictionType jurisdictionType);

    boolean hasUserConsentedToPersonalizedAds();

    boolean hasUserGrantedConsentToPersonalData();

    void showConsentForm(TTPPrivacySettingsDelegate delegate, ConsentFormType consentFormType, TTPGDPRExplicitConsentWebViewForm gdprExplicitConsentWebViewForm);

    void manageConsent();

    void showPrivacySettings(String url, TTPPrivacySettingsDelegate delegate);

    boolean isProviderReady();

    /**
     * TTPServiceManager passes null for popupNotifier.
     */
    void setAdditionalServices(Analytics analytics, TTPAudience audience, PopupNotifier popupNotifier);

    /**
     * Set by TTPServiceManager before manageConsent; the jurisdictions map the gdprConsent and
     * ccpaConsent page actions.
     */
    void setJurisdictionProviders(TTPConsentJurisdictionGDPR gdprJurisdictionProvider, TTPConsentJurisdictionCCPA ccpaJurisdictionProvider);
}
