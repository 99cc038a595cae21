/*
 * Checks RevenueTracker's per-ad-type bookkeeping. Each tracked show raises that type's show count
 * and revenue in TTPLocalStorage and adds to a stored total. The new values are also pushed as
 * Firebase user properties. A tracker from a fresh start carries on from the stored values. The
 * shared fixture tracks interstitials of 0.5 and 0.25 and one rewarded ad of 1.
 */
package com.privotec.ttplugins.ttpcore.revenueTracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.privotec.ttplugins.TestGame;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.common.TTPEventsFileHandler;
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;
import com.privotec.ttplugins.ttpcore.interfaces.RevenueTracker;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TTPRevenueTrackerTest {
    private final Activity activity = TestGame.activity();

    /**
     * Interstitials end at 2 shows and 0.5 + 0.25 = 0.75; rewarded ads end at 1 show and 1.0; the
     * total is 0.5 + 1 + 0.25 = 1.75.
     */
    private TTPServiceManager.ServiceMap trackTwoInterstitialsAndOneRewarded() throws Exception {
        TTPServiceManager.ServiceMap services = TestGame.start(activity, "{exportLogEvent: true}", "{}");
        RevenueTracker tracker = services.getService(RevenueTracker.class);
        tracker.trackAdUserProperties(TTPAdType.INTERSTITIALS, 0.5f);
        tracker.trackAdUserProperties(TTPAdType.REWARDED_ADS, 1f);
        tracker.trackAdUserProperties(TTPAdType.INTERSTITIALS, 0.25f);
        return services;
    }

    /** The values pushed for the user property, sorted: one logger thread may overtake another's. */
    private static List<String> values(String userProperty, int count) throws Exception {
        JSONArray events = TestGame.events(TTPEventsFileHandler.AGENT_FIREBASE_USER_PROPERTIES, userProperty, count);
        List<String> values = new ArrayList<>();
        for (int i = 0; i < events.length(); i++) {
            values.add(events.getJSONObject(i).getJSONObject("eventParams").getString("value"));
        }
        // Sorting makes the comparison independent of arrival order; for these values string order
        // matches numeric order, e.g. "0.5" < "1.5" < "1.75".
        Collections.sort(values);
        return values;
    }

    @Test
    public void countsAndRevenuePerTypeAndTotalAreStored() throws Exception {
        TTPLocalStorage storage = trackTwoInterstitialsAndOneRewarded().getService(TTPLocalStorage.class);
        JSONObject interstitials = new JSONObject(storage.getString("INTERSTITIALS"));
        assertEquals(2, interstitials.getLong("numOfShows"));
        // Revenue is stored as a string inside the type's JSON, in float text form, hence "1.0"
        // rather than "1".
        assertEquals("0.75", interstitials.getString("accumulatedAdRevenue"));
        JSONObject rewarded = new JSONObject(storage.getString("REWARDED_ADS"));
        assertEquals(1, rewarded.getLong("numOfShows"));
        assertEquals("1.0", rewarded.getString("accumulatedAdRevenue"));
        // A zero delta works because 1.75 is exactly representable as a float.
        assertEquals(1.75f, storage.getFloat("totalAccumulatedAdRevenue", 0), 0f);
    }

    @Test
    public void userPropertiesGoToAnalytics() throws Exception {
        trackTwoInterstitialsAndOneRewarded();
        assertEquals(Arrays.asList("1", "2"), values("ttpInterShows", 2));
        assertEquals(Arrays.asList("0.5", "0.75"), values("ttpInterRev", 2));
        assertEquals(Arrays.asList("1"), values("ttpRvShows", 1));
        assertEquals(Arrays.asList("1.0"), values("ttpRvRev", 1));
        // ttpAdRev receives the running total after each show: 0.5, then 0.5 + 1 = 1.5, then 1.5 +
        // 0.25 = 1.75.
        assertEquals(Arrays.asList("0.5", "1.5", "1.75"), values("ttpAdRev", 3));
    }

    @Test
    public void aNewTrackerReloadsTheStoredValues() throws Exception {
        trackTwoInterstitialsAndOneRewarded();
        // The first tracker's three ttpAdRev pushes are collected before restarting; the read at
        // the end expects them plus two more from the new tracker.
        values("ttpAdRev", 3);
        TTPServiceManager.ServiceMap services = TestGame.start(activity, "{exportLogEvent: true}", "{}");
        services.getService(RevenueTracker.class).trackAdUserProperties(TTPAdType.INTERSTITIALS, 0.25f);
        // The banner only adds to the total: no BANNERS entry is stored, as asserted below.
        services.getService(RevenueTracker.class).trackAdUserProperties(TTPAdType.BANNERS, 0.25f);

        TTPLocalStorage storage = services.getService(TTPLocalStorage.class);
        JSONObject interstitials = new JSONObject(storage.getString("INTERSTITIALS"));
        // Carrying on from storage gives 2 + 1 = 3 shows and 0.75 + 0.25 = 1.0; the total becomes
        // 1.75 + 0.25 + 0.25 = 2.25, pushed as 2.0 and then 2.25.
        assertEquals(3, interstitials.getLong("numOfShows"));
        assertEquals("1.0", interstitials.getString("accumulatedAdRevenue"));
        assertNull(storage.getString("BANNERS"));
        assertEquals(2.25f, storage.getFloat("totalAccumulatedAdRevenue", 0), 0f);
        assertEquals(Arrays.asList("0.5", "1.5", "1.75", "2.0", "2.25"), values("ttpAdRev", 5));
    }
}
