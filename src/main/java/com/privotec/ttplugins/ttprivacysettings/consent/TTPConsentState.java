/*
 * In-memory consent type and jurisdiction, starting as UNKNOWN under NONE and always set together.
 */
package com.privotec.ttplugins.ttprivacysettings.consent;

import com.privotec.ttplugins.ttpcore.enums.ConsentType;
import com.privotec.ttplugins.ttpcore.enums.JurisdictionType;

public class TTPConsentState {
    private ConsentType mConsentType = ConsentType.UNKNOWN;
    private JurisdictionType mJurisdictionType = JurisdictionType.NONE;

    /**
     * Both values are replaced in one call; this class does no null check.
     */
    public void setConsent(ConsentType consentType, JurisdictionType jurisdictionType) {
        mConsentType = consentType;
        mJurisdictionType = jurisdictionType;
    }

    public ConsentType getConsentType() {
        return mConsentType;
    }

    public JurisdictionType getJurisdictionType() {
        return mJurisdictionType;
    }
}
