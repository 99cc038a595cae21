/*
 * Keeps a per-ad-type show count and accumulated revenue for interstitial and rewarded ads, plus a
 * running total across all ads. It saves these in local storage and sends them to analytics as
 * user properties. The constructor takes storage and analytics from the service map, updates
 * analytics again once setup completes, and then restores saved values. Each trackAdUserProperties
 * call updates the in-memory counters, stores the per-type JSON under the ad type's enum name and
 * the total under its own float key, and then pushes the property map.
 */
package com.privotec.ttplugins.ttpcore.revenueTracker;

import android.util.Log;

import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.RevenueTracker;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPSetupListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TTPRevenueTracker implements RevenueTracker {
    private static final String TAG = TTPRevenueTracker.class.getSimpleName();

    private TTPLocalStorage                 mLocalStorage;
    private Analytics                       mAnalytics;

    private TTPAdUserProperties             mIntersUserProperties;
    private TTPAdUserProperties             mRvsUserProperties;
    /**
     * Running total over every tracked ad, kept as a float under "totalAccumulatedAdRevenue",
     * apart from the per-type revenue strings.
     */
    private float                           mTotalAccumulatedAdRevenue = 0;

    public TTPRevenueTracker(TTPServiceManager.ServiceMap serviceMap) {
        Log.d(TAG, "init");

        mLocalStorage = serviceMap.getService(TTPLocalStorage.class);
        mAnalytics = serviceMap.getService(Analytics.class);

        TTPServiceManager ttpServiceManager = serviceMap.getService(TTPServiceManager.class);
        // The analytics instance taken from the service map may change once setup finishes, so the
        // listener replaces mAnalytics at that point; until then trackUserProperties skips the
        // send if it is null.
        ttpServiceManager.addSetupListener(new TTPSetupListener() {
            @Override
            public void onSetupComplete(TTPServiceManager.ServiceMap serviceMap) {
                mAnalytics = serviceMap.getService(Analytics.class);
            }
        });

        // Needs mLocalStorage to be assigned first, since both loaders read from it.
        loadStoredValues();
    }

    /**
     * Per-type counters. Revenue is kept as a decimal string, the same form that is written to and
     * read from the stored JSON.
     */
    private class TTPAdUserProperties {
        private long numOfShows;
        private String accumulatedAdRevenue;

        TTPAdUserProperties(long numOfShows, String accumulatedAdRevenue) {
            this.numOfShows = numOfShows;
            this.accumulatedAdRevenue = accumulatedAdRevenue;
        }
    }

    /**
     * Adds one show and the new revenue by parsing the stored string to a float, summing, and
     * formatting it back; for example "1.5" plus 0.25 gives "1.75". A null argument starts from
     * zero shows and "0", so the first call yields one show. The passed object is changed in place
     * and returned.
     */
    private TTPAdUserProperties calculateAdUserProperties(TTPAdUserProperties adUserProperties, float revenue) {
        if (adUserProperties == null)
            adUserProperties = new TTPAdUserProperties(0, "0");

        adUserProperties.numOfShows ++;

        float accumulateRevenue = Float.parseFloat(adUserProperties.accumulatedAdRevenue);

        String newAccumulatedAdRevenue = String.valueOf(accumulateRevenue + revenue);
        adUserProperties.accumulatedAdRevenue = newAccumulatedAdRevenue;

        return adUserProperties;
    }

    /**
     * Reads the JSON string stored under the enum name. A missing, empty or unparseable value
     * gives zero shows and "0" revenue. Missing fields inside valid JSON also fall back to 0
     * through optString and optLong.
     */
    private TTPAdUserProperties loadLocalValue(TTPAdType adType) {
        String loadedString = mLocalStorage.getString(adType.name());

        Log.d(TAG, "loadLocalValue: adType = " + adType.name() + ", loadedString = " + loadedString);

        TTPAdUserProperties adUserProperties;

        if (loadedString == null || loadedString.isEmpty())
        {
            adUserProperties = new TTPAdUserProperties(0, "0");
        }
        else
        {
            try {
                JSONObject adStringObj = new JSONObject(loadedString);

                String revenue = adStringObj.optString("accumulatedAdRevenue", "0");
                long showCount = adStringObj.optLong("numOfShows", 0);

                adUserProperties = new TTPAdUserProperties(showCount, revenue);

            }catch (JSONException e) {
                e.printStackTrace();
                adUserProperties = new TTPAdUserProperties(0, "0");

            }
        }

        return adUserProperties;
    }

    /**
     * Only interstitial and rewarded state is restored, because these are the only types
     * trackAdUserProperties keeps per-type counters for.
     */
    private void loadStoredValues() {
        mIntersUserProperties = loadLocalValue(TTPAdType.INTERSTITIALS);
        mRvsUserProperties = loadLocalValue(TTPAdType.REWARDED_ADS);

        mTotalAccumulatedAdRevenue = mLocalStorage.getFloat("totalAccumulatedAdRevenue", 0);
        Log.d(TAG, "loadLocalValue mTotalAccumulatedAdRevenue = " + mTotalAccumulatedAdRevenue);
    }

    /**
     * Interstitial and rewarded ads add their own show and revenue keys. Any other type sends only
     * the total "ttpAdRev". The log lists the keys in HashMap order, so that order is not fixed.
     */
    private void trackUserProperties(TTPAdType adType, String adRevenueStr, long showCountLong, float totalAdRevenueFloat)
    {
        Map<String,String> props = new HashMap<>();

        switch (adType) {
            case INTERSTITIALS:
                props.put("ttpInterShows", String.valueOf(showCountLong));
                props.put("ttpInterRev", adRevenueStr);
                break;
            case REWARDED_ADS:
                props.put("ttpRvShows", String.valueOf(showCountLong));
                props.put("ttpRvRev", adRevenueStr);
                break;
        }
        props.put("ttpAdRev", String.valueOf(totalAdRevenueFloat));

        StringBuilder logString = new StringBuilder()
                .append("trackUserProperties: ");

        for (String key : props.keySet()) {
            logString.append(key + "=" + props.get(key)).append(", ");
        }

        Log.d(TAG, logString.toString());

        // The map is still built and logged when analytics is not yet available; it is then not
        // sent.
        if(mAnalytics != null) {
            mAnalytics.setUserProperties(props);
        }
    }

    /**
     * Writes the same two keys that loadLocalValue reads back. If put throws, whatever was added
     * before the failure is still stored.
     */
    private void updateAdShowsLocalDetails(TTPAdType adType, TTPAdUserProperties adUserProperties)
    {
        Log.d(TAG, "updateAdShowsLocalDetails: adType = " + adType.name());

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("numOfShows", adUserProperties.numOfShows);
            jsonObject.put("accumulatedAdRevenue", adUserProperties.accumulatedAdRevenue);
        } catch (JSONException e) {
            Log.d(TAG, "updateAdShowsLocalDetails: exception = " + e.getMessage() );
            e.printStackTrace();
        }

        mLocalStorage.setString(adType.name(), jsonObject.toString());
        Log.d(TAG, "updateAdShowsLocalDetails: adType = " + adType.name() + ", adShowString = " + jsonObject);
    }

    /**
     * Public entry point called for each ad shown with its revenue. It updates the per-type
     * counters and the total, persists both, and reports them.
     */
    @Override
    public void trackAdUserProperties(TTPAdType adType, float publisherRevenue)
    {
        Log.d(TAG, "trackAdUserProperties: adType=" + adType.name() + ", revenue=" + publisherRevenue);

        TTPAdUserProperties adUserProperties = null;

        switch (adType) {
            case INTERSTITIALS:
                adUserProperties = calculateAdUserProperties(mIntersUserProperties, publisherRevenue);
                mIntersUserProperties = adUserProperties;

                updateAdShowsLocalDetails(adType, mIntersUserProperties);
                break;
            case REWARDED_ADS:
                adUserProperties = calculateAdUserProperties(mRvsUserProperties, publisherRevenue);
                mRvsUserProperties = adUserProperties;

                updateAdShowsLocalDetails(adType, mRvsUserProperties);
                break;
        }

        // The total grows for every ad type, including ones the switch does not handle.
        mTotalAccumulatedAdRevenue += publisherRevenue;
        mLocalStorage.setFloat("totalAccumulatedAdRevenue", mTotalAccumulatedAdRevenue);

        // For ad types outside the switch, adUserProperties stays null, so a null revenue and zero
        // shows are passed; trackUserProperties then adds no per-type keys and reports only the
        // total.
        if(adUserProperties != null)
        {
            trackUserProperties(adType, adUserProperties.accumulatedAdRevenue, adUserProperties.numOfShows, mTotalAccumulatedAdRevenue);
        }
        else
        {
            trackUserProperties(adType, null, 0, mTotalAccumulatedAdRevenue);
        }
    }

}
