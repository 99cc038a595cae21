/*
 * The three kinds of ad that revenue is reported for.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

public enum TTPAdType {
    INTERSTITIALS,
    REWARDED_ADS,
    BANNERS
}
