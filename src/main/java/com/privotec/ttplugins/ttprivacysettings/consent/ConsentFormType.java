/*
 * The kind of consent form a game delegate is asked to show.
 */
package com.privotec.ttplugins.ttprivacysettings.consent;

public enum ConsentFormType {
    NONE,
    GDPR
}
