/*
 * Builds and wires the plug-in's services from the host Activity and a configuration object, then
 * starts consent handling. The constructor works in a fixed order. It registers the basic services
 * (app info, configuration, storage), hands the map to the event log, then adds revenue tracking
 * and analytics. Next it builds the privacy services from "privacySettings" and joins them to one
 * consent provider. It calls manageConsent only after all of these are in the map. Services are
 * found later through the ServiceMap, keyed by class.
 */
package com.privotec.ttplugins.ttpcore;

import android.app.Activity;
import android.util.Log;

import com.privotec.ttplugins.ttpcore.analytics.TTPAnalytics;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration;
import com.privotec.ttplugins.ttpcore.common.TTPEventsFileHandler;
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;
import com.privotec.ttplugins.ttpcore.enums.AudienceMode;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.RevenueTracker;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPSetupListener;
import com.privotec.ttplugins.ttpcore.revenueTracker.TTPRevenueTracker;
import com.privotec.ttplugins.ttprivacysettings.audience.TTPAudience;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPCachedListenableConsentState;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPConsentJurisdictionCCPA;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPConsentJurisdictionGDPR;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPGDPRExplicitConsentWebViewForm;
import com.privotec.ttplugins.ttprivacysettings.providers.ConsentProviderTTP;
import com.privotec.ttplugins.ttprivacysettings.providers.ConsentProviderTTPWebForm;
import com.privotec.ttplugins.ttprivacysettings.providers.ConsentProviderUMP;
import com.privotec.ttplugins.ttprivacysettings.providers.ITTPConsentProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The plug-in's start: the game creates it from its Activity with its configuration, a JSON object
 * keyed by name ("additionalConfig", "privacySettings"). It creates the services, joins them and
 * keeps them in its ServiceMap.
 */
public class TTPServiceManager {
    private static final String TAG = TTPServiceManager.class.getSimpleName();
    private static final String TTP_VERSION = "0.0.1";

    /**
     * Services are keyed by the class they were registered under, not by their runtime class, so
     * the TTPAnalytics instance is found only through Analytics.class.
     */
    public static class ServiceMap {
        private final Map<Class<?>, Object> mServices = new HashMap<>();

        public <T> T getService(Class<T> serviceClass) {
            // A class never added gives null, since Class.cast passes null through; a stored
            // object that is not an instance of the key class throws ClassCastException.
            return serviceClass.cast(mServices.get(serviceClass));
        }

        <T> void addService(Class<T> serviceClass, T service) {
            // Package-private, so only code in this package registers services; adding twice under
            // one class keeps only the second.
            mServices.put(serviceClass, service);
        }
    }

    private final ServiceMap mServiceMap = new ServiceMap();
    private final List<TTPSetupListener> mSetupListeners = new ArrayList<>();
    /**
     * Either a ConsentProviderUMP or a ConsentProviderTTP, both of this web-form type; the host's
     * back presses are passed to it.
     */
    private final ConsentProviderTTPWebForm mConsentProvider;

    public TTPServiceManager(Activity activity, JSONObject configuration) {
        Log.d(TAG, "init");
        TTPAppInfo appInfo = new TTPAppInfo(activity);
        TTPConfiguration ttpConfiguration = new TTPConfiguration(configuration);
        TTPLocalStorage localStorage = new TTPLocalStorage(activity);
        // The manager itself is registered first, so any service later given the map can reach it.
        mServiceMap.addService(TTPServiceManager.class, this);
        mServiceMap.addService(TTPAppInfo.class, appInfo);
        mServiceMap.addService(TTPConfiguration.class, ttpConfiguration);
        mServiceMap.addService(TTPLocalStorage.class, localStorage);

        // The event log gets the map once app info, configuration and storage are in it, and
        // before TTPAnalytics, which writes through it, is created.
        TTPEventsFileHandler.getInstance().init(mServiceMap);

        mServiceMap.addService(RevenueTracker.class, new TTPRevenueTracker(mServiceMap));
        Analytics analytics = new TTPAnalytics();
        mServiceMap.addService(Analytics.class, analytics);

        // A missing "privacySettings" gives an empty object, so every optString below falls back
        // to its default: store "google", audience NON_CHILDREN, an empty explicit-consent URL,
        // and the TTP provider with usePSDKGDPRPopups false.
        JSONObject privacySettings = ttpConfiguration.getConfiguration("privacySettings");
        String store = privacySettings.optString("store", "google");
        // Built before anything that reads consent, because its constructor restores the consent
        // cached in local storage.
        TTPCachedListenableConsentState consentState = new TTPCachedListenableConsentState(localStorage);
        // AudienceMode.valueOf needs the exact constant name; a value such as "children" throws
        // IllegalArgumentException and ends the constructor.
        TTPAudience audience = new TTPAudience(AudienceMode.valueOf(privacySettings.optString("audienceMode", AudienceMode.NON_CHILDREN.name())));
        TTPConsentJurisdictionGDPR consentJurisdictionGDPR = new TTPConsentJurisdictionGDPR(consentState);
        TTPConsentJurisdictionCCPA consentJurisdictionCCPA = new TTPConsentJurisdictionCCPA(consentState);
        // The form shares the consent state that the GDPR jurisdiction writes, so when the page
        // closes it logs the answer just stored; an empty URL means show returns false.
        TTPGDPRExplicitConsentWebViewForm gdprExplicitConsentForm = new TTPGDPRExplicitConsentWebViewForm(
                privacySettings.optString("gdprExplicitConsentUrl"), store, consentJurisdictionGDPR, consentState);
        // Only the exact string "UMP" picks UMP; any other value, or none, picks the TTP provider.
        if ("UMP".equals(privacySettings.optString("consentProvider"))) {
            mConsentProvider = new ConsentProviderUMP(appInfo, consentState, store,
                    () -> Log.d(TAG, "consentProviderIsReady"));
        } else {
            mConsentProvider = new ConsentProviderTTP(appInfo, consentState, store,
                    privacySettings.optBoolean("usePSDKGDPRPopups"));
        }
        // Jurisdictions and services are set before manageConsent, so the provider has them when
        // consent handling starts.
        mConsentProvider.setJurisdictionProviders(consentJurisdictionGDPR, consentJurisdictionCCPA);
        // No PopupNotifier is given to the provider at start.
        mConsentProvider.setAdditionalServices(analytics, audience, null);
        mServiceMap.addService(TTPCachedListenableConsentState.class, consentState);
        mServiceMap.addService(TTPAudience.class, audience);
        mServiceMap.addService(TTPConsentJurisdictionGDPR.class, consentJurisdictionGDPR);
        mServiceMap.addService(TTPConsentJurisdictionCCPA.class, consentJurisdictionCCPA);
        mServiceMap.addService(TTPGDPRExplicitConsentWebViewForm.class, gdprExplicitConsentForm);
        mServiceMap.addService(ITTPConsentProvider.class, mConsentProvider);
        // Called last, once every privacy service is registered and the provider is fully wired.
        mConsentProvider.manageConsent();

        for (TTPSetupListener setupListener : mSetupListeners) {
            setupListener.onSetupComplete(mServiceMap);
        }
    }

    public ServiceMap getServiceMap() {
        return mServiceMap;
    }

    public static String getTTPVersion() {
        return TTP_VERSION;
    }

    public void addSetupListener(TTPSetupListener setupListener) {
        mSetupListeners.add(setupListener);
    }

    /**
     * The host Activity's back press; true when the privacy form took it.
     */
    public boolean onBackPressed() {
        return mConsentProvider.onBackPressed();
    }
}
