package com.privotec.ttplugins.ttprivacysettings.consent;

/**
 * The game's side of the privacy settings: it shows the consent form of the given type and hears
 * when the privacy settings page closes.
 */
public interface TTPPrivacySettingsDelegate {
    void onRemoteConsentModeReady(ConsentFormType consentFormType);

    void onPrivacySettingsPopUpClosed();
}
