/*
 * Read by name from privacySettings.audienceMode, with NON_CHILDREN as the default.
 */
package com.privotec.ttplugins.ttpcore.enums;

public enum AudienceMode {
    NON_CHILDREN,
    CHILDREN,
    MIXED_UNKNOWN
}
