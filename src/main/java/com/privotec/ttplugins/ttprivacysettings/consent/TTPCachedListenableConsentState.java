/*
 * Consent state that saves each change to TTPLocalStorage under two keys and restores them when it
 * is built. The constructor reads both keys. setConsent writes both. setUserExplicitConsent
 * replaces only the consent type and keeps the current jurisdiction.
 */
package com.privotec.ttplugins.ttprivacysettings.consent;

import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;
import com.privotec.ttplugins.ttpcore.enums.ConsentType;
import com.privotec.ttplugins.ttpcore.enums.JurisdictionType;

/**
 * Consent state kept in TTPLocalStorage, so that the next app start begins with it.
 */
public class TTPCachedListenableConsentState extends TTPConsentState {
    private static final String CONSENT_TYPE_KEY = "consentType";
    private static final String JURISDICTION_TYPE_KEY = "jurisdictionType";
    private final TTPLocalStorage mLocalStorage;

    public TTPCachedListenableConsentState(TTPLocalStorage localStorage) {
        mLocalStorage = localStorage;
        String consentType = localStorage.getString(CONSENT_TYPE_KEY);
        String jurisdictionType = localStorage.getString(JURISDICTION_TYPE_KEY);
        // Both keys must be present. If either is missing, the state keeps UNKNOWN under NONE.
        // super.setConsent is used so values just read are not written back. A stored name that is
        // not a constant makes valueOf throw.
        if (consentType != null && jurisdictionType != null)
            super.setConsent(ConsentType.valueOf(consentType), JurisdictionType.valueOf(jurisdictionType));
    }

    @Override
    public void setConsent(ConsentType consentType, JurisdictionType jurisdictionType) {
        super.setConsent(consentType, jurisdictionType);
        // Enum names are stored so the constructor's valueOf can read them back;
        // SharedPreferences.apply writes to disk in the background.
        mLocalStorage.setString(CONSENT_TYPE_KEY, consentType.name());
        mLocalStorage.setString(JURISDICTION_TYPE_KEY, jurisdictionType.name());
    }

    /**
     * The user's own answer; the jurisdiction stays.
     */
    public void setUserExplicitConsent(ConsentType consentType) {
        setConsent(consentType, getJurisdictionType());
    }
}
