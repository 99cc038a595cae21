/*
 * Holds one snapshot of consent and jurisdiction flags plus a version string, read from a
 * string-keyed map once in the constructor and returned by plain getters. Absent keys fall back to
 * defaults rather than failing, so a partial or empty map still yields a usable object.
 */
package com.privotec.ttplugins.ttpcore.common;

import java.util.HashMap;

import javax.annotation.Nonnull;

public class TTPConsentData {
    String version;
    boolean tagForChildDirectedTreatment;
    boolean isUA;
    boolean gotConsent;
    boolean isInEU;
    boolean isCcpaJurisdiction;

    /**
     * A key that is present must map to a Boolean (a String for version): a present null value
     * throws NullPointerException on unboxing, and a value of another type throws
     * ClassCastException, so construction stops.
     */
    public TTPConsentData(@Nonnull HashMap<String, Object> map) {
        //Each consent setting is taken from the map if present, otherwise a default is used
        tagForChildDirectedTreatment = map.containsKey("tagForChildDirectedTreatment") ? (boolean) map.get("tagForChildDirectedTreatment") : false;
        isUA = map.containsKey("isUA") ? (boolean) map.get("isUA") : false;

        //gotConsent defaults to true when it is not given
        gotConsent = map.containsKey("gotConsent") ? (boolean) map.get("gotConsent") : true;
        isInEU = map.containsKey("isInEU") ? (boolean) map.get("isInEU") : false;
        isCcpaJurisdiction = map.containsKey("isCcpaJurisdiction") ? (boolean) map.get("isCcpaJurisdiction") : false;
        // An absent version gives "", while a version key mapped to null gives a null version.
        version = map.containsKey("version") ? (String) map.get("version") : "";
    }

    public boolean tagForChildDirectedTreatment() { return tagForChildDirectedTreatment;}
    public boolean isUA() {
        return isUA;
    }
    public boolean gotConsent() {
        return gotConsent;
    }
    public boolean isInEU() {
        return isInEU;
    }
    public boolean isCcpaJurisdiction() {
        return isCcpaJurisdiction;
    }
    public String getVersion() { return version; }

}
