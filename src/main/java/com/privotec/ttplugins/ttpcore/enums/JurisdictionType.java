/*
 * NONE holds until a consent is set or restored from storage.
 */
package com.privotec.ttplugins.ttpcore.enums;

public enum JurisdictionType {
    NONE,
    GDPR,
    CCPA
}
