/*
 * Takes an ad type's publisher revenue; registered as a TTPRevenueTracker built from the service
 * map.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType;

public interface RevenueTracker {
    void trackAdUserProperties(TTPAdType adType, float publisherRevenue);
}
