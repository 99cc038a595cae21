/*
 * Base for consent providers that show the privacy-settings web form. The constructor resolves a
 * bundled asset URL. showPrivacyFormWebView picks a remote or local URL, opens at most one
 * TTPFormWebView at a time with the jurisdiction actions mapped in, and clears the open flag when
 * the view closes. Services and jurisdiction providers come in through setters after construction;
 * setJurisdictionProviders must run before the form is shown, because both providers are called
 * there. A back press closes an open form.
 */
package com.privotec.ttplugins.ttprivacysettings.providers;

import android.content.res.AssetManager;
import android.util.Log;

import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPFileUtils;
import com.privotec.ttplugins.ttpcore.common.TTPFormWebView;
import com.privotec.ttplugins.ttpcore.common.TTPUtils;
import com.privotec.ttplugins.ttpcore.enums.JurisdictionType;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.PopupNotifier;
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener;
import com.privotec.ttplugins.ttprivacysettings.audience.TTPAudience;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPCachedListenableConsentState;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPConsentJurisdictionCCPA;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPConsentJurisdictionGDPR;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPPrivacySettingsDelegate;

import javax.annotation.Nullable;

public abstract class ConsentProviderTTPWebForm extends AppLifeCycleOptionalListener implements ITTPConsentProvider {

    private static final String TAG = ConsentProviderTTPWebForm.class.getSimpleName();
    /**
     * Stops a second form from opening. It is set on open and cleared by the close delegate.
     */
    private boolean                     mPrivacyWebViewDisplayed = false;
    private TTPFormWebView              mTTFormWebViewPrivacySettings;
    /**
     * Full asset URL, or null when the bundled form is missing, in which case only a remote URL
     * can be shown.
     */
    private String                      mLocalPrivacySettingsUrl;
    private final String                mStore;

    TTPCachedListenableConsentState        mConsentState;
    TTPAppInfo                             mAppInfo;

    TTPConsentJurisdictionGDPR             mConsentJurisdictionGDPR;
    TTPConsentJurisdictionCCPA             mConsentJurisdictionCCPA;

    @Nullable
    PopupNotifier mPopupNotifier;
    @Nullable
    Analytics mAnalytics;
    TTPAudience mAudience;

    private static final String            PRIVACY_SETTINGS_DEFAULT_URL = "privacyForm/index.html";
    private static final String            PRIVACY_SETTINGS_TCF_URL = "privacyFormTCF/index.html";

    public ConsentProviderTTPWebForm(TTPAppInfo ttpAppInfo, TTPCachedListenableConsentState cachedListenableConsentState, String store, boolean useTcfConsentForm){
        mAppInfo = ttpAppInfo;
        mConsentState = cachedListenableConsentState;
        mStore = store;

        mLocalPrivacySettingsUrl = useTcfConsentForm ? PRIVACY_SETTINGS_TCF_URL : PRIVACY_SETTINGS_DEFAULT_URL;

        AssetManager assetManager = TTPFileUtils.getAssetManager(ttpAppInfo.getActivity());
        if(!TTPUtils.fileExistsInAssets(mLocalPrivacySettingsUrl, assetManager)){
            mLocalPrivacySettingsUrl = null;
            Log.e(TAG, "Missing from assets privacySettings.html file.");
        }
        else{
            mLocalPrivacySettingsUrl = "file:///android_asset/" + mLocalPrivacySettingsUrl;
        }
    }

    public boolean isGdprJurisdiction(){
        return mConsentState.getJurisdictionType() == JurisdictionType.GDPR;
    }

    boolean isNetworkAvailable(){
        return TTPUtils.isNetworkAvailable(mAppInfo.getActivity());
    }

    /**
     * Kept as a separate non-final method so that creating the web view can be overridden inside
     * the package.
     */
    TTPFormWebView createFormWebView(){
        return new TTPFormWebView(mStore);
    }

    public void showPrivacyFormWebView(@Nullable final String potentialUrl, @Nullable final TTPPrivacySettingsDelegate delegate, @Nullable final TTPFormWebView.TTPFormAction action) {
        Log.d(TAG, "showPrivacyFormWebView::");
        // A remote URL is used only when the network is up and the URL is non-empty; otherwise the
        // local asset is used. If that is also null, nothing is shown.
        String url = mLocalPrivacySettingsUrl;
        boolean isNetworkAvailable = isNetworkAvailable();
        if(isNetworkAvailable && potentialUrl != null && !potentialUrl.isEmpty()){
            url = potentialUrl;
        }

        // A call made while a form is already open does nothing and gives no delegate callback.
        if(url != null && !mPrivacyWebViewDisplayed) {
            mPrivacyWebViewDisplayed = true;
            mTTFormWebViewPrivacySettings = createFormWebView();

            // The flag is reset before the delegate is notified, so the delegate can open the form
            // again from its callback.
            mTTFormWebViewPrivacySettings.setDelegate(closeReasonData -> {
                mPrivacyWebViewDisplayed = false;

                if(delegate != null)
                    delegate.onPrivacySettingsPopUpClosed();
            });

            // Actions are mapped in this order: CCPA, then GDPR, then the caller's optional
            // action.
            mConsentJurisdictionCCPA.webFormAddActions(mTTFormWebViewPrivacySettings);
            mConsentJurisdictionGDPR.webFormAddActions(mTTFormWebViewPrivacySettings);
            if (action != null)
                mTTFormWebViewPrivacySettings.mapAction(action.actionName, action.action);

            // Consent type, store and plugin version are appended as query parameters without URL
            // encoding, so they must not contain reserved characters.
            String urlWithParams = url + "?consentType=" + mConsentState.getConsentType().toString() + "&store=" + mStore + "&ttPluginsVersion="+ TTPServiceManager.getTTPVersion();
            mTTFormWebViewPrivacySettings.start(urlWithParams, mAppInfo.getActivity());
        }
    }

    @Override
    public boolean isProviderReady() {
        return true;
    }

    /**
     * Consumes the back press only while the form is open, closing it with a null reason;
     * otherwise it returns false so that other handlers get the press.
     */
    @Override
    public boolean onBackPressed() {
        if(mPrivacyWebViewDisplayed){
            mTTFormWebViewPrivacySettings.closeWebView(null);
            return true;
        }

        return false;
    }

    /**
     * The three services may be null, which is why the subclass checks mPopupNotifier before use.
     */
    @Override
    public void setAdditionalServices(Analytics analytics, TTPAudience audience, PopupNotifier popupNotifier)
    {
        mAnalytics = analytics;
        mAudience = audience;
        mPopupNotifier = popupNotifier;
    }

    @Override
    public void setJurisdictionProviders(TTPConsentJurisdictionGDPR gdprJurisdictionProvider, TTPConsentJurisdictionCCPA ccpaJurisdictionProvider) {
        mConsentJurisdictionGDPR = gdprJurisdictionProvider;
        mConsentJurisdictionCCPA = ccpaJurisdictionProvider;
    }

}
