/*
 * Checks that TTPConsentData reads five boolean flags and a version string from a map, and what
 * each getter returns when its key is missing.
 */
package com.privotec.ttplugins.ttpcore.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;

public class TTPConsentDataTest {

    @Test
    public void readsTheGivenFlagsAndVersion() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("tagForChildDirectedTreatment", true);
        map.put("isUA", true);
        // gotConsent is put as false because its default is true, so a read value can be told
        // apart from the default.
        map.put("gotConsent", false);
        map.put("isInEU", true);
        map.put("isCcpaJurisdiction", true);
        map.put("version", "2.1");
        TTPConsentData data = new TTPConsentData(map);
        assertTrue(data.tagForChildDirectedTreatment());
        assertTrue(data.isUA());
        assertFalse(data.gotConsent());
        assertTrue(data.isInEU());
        assertTrue(data.isCcpaJurisdiction());
        assertEquals("2.1", data.getVersion());
    }

    @Test
    public void missingKeysTakeTheDefaults() {
        // An empty map shows the defaults: every flag is false except gotConsent, which is true,
        // and the version is empty rather than null.
        TTPConsentData data = new TTPConsentData(new HashMap<>());
        assertFalse(data.tagForChildDirectedTreatment());
        assertFalse(data.isUA());
        assertTrue(data.gotConsent());
        assertFalse(data.isInEU());
        assertFalse(data.isCcpaJurisdiction());
        assertEquals("", data.getVersion());
    }
}
