/*
 * Connects Google's User Messaging Platform (UMP) consent SDK to the plugin's consent-provider
 * contract. manageConsent asks UMP to refresh the consent status and loads a form when one is
 * available; when that flow finishes, the provider is marked ready and the callback fires once.
 * handleServerResponse turns the UMP status into a ConsentType for GDPR users. When a shown form
 * is dismissed, the provider reads the IABTCF_PurposeConsents string from the default shared
 * preferences, classifies it, logs it, stores it as explicit consent and loads a fresh form.
 * manageConsent must have run before handleServerResponse, or the GDPR path falls back to NPA.
 */
package com.privotec.ttplugins.ttprivacysettings.providers;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPFormWebView;
import com.privotec.ttplugins.ttpcore.enums.AudienceMode;
import com.privotec.ttplugins.ttpcore.enums.ConsentType;
import com.privotec.ttplugins.ttpcore.enums.JurisdictionType;
import com.privotec.ttplugins.ttpcore.interfaces.PopupNotifier;
import com.privotec.ttplugins.ttprivacysettings.consent.ConsentFormType;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPCachedListenableConsentState;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPConsentState;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPGDPRExplicitConsentWebViewForm;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPPrivacySettingsDelegate;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsentProviderUMP extends ConsentProviderTTPWebForm {

    private final static String TAG = ConsentProviderUMP.class.getSimpleName();

    /**
     * Notified once, the first time the consent flow finishes, whether it succeeded or failed.
     */
    private final ConsentProviderCallback mCallback;
    /**
     * Latched to true by manageConsentPostProcess and never reset, so manageConsent runs the UMP
     * request at most once per instance.
     */
    private boolean mProviderReady;
    /**
     * Null until manageConsent runs; getConsent and handleServerResponse check for this.
     */
    private ConsentInformation mConsentInformation;
    /**
     * The form loaded most recently; it stays null if no load has succeeded, and both public show
     * paths then skip showing.
     */
    private ConsentForm mConsentForm;
    /**
     * Set only when handleServerResponse sees a REQUIRED or OBTAINED status; nothing here clears
     * it again.
     */
    private boolean mIsUmpConsentMode;
    /**
     * Reset to false at the start of each handleServerResponse call, then set again by the GDPR
     * branch.
     */
    private boolean mIsConsentRequired;

    /**
     * Coarse reading of the purpose-consents string; its ordinal is the value sent in the
     * analytics event, so reordering the constants changes the logged numbers.
     */
    enum TTPUMPConsentState {
        DECLINE,
        ACCEPT,
        PARTIAL,
        UNKNOWN
    }

    public ConsentProviderUMP(TTPAppInfo appInfo, TTPCachedListenableConsentState cachedListenableConsentState, String store, ConsentProviderCallback callback) {
        super(appInfo, cachedListenableConsentState, store, true);
        mCallback = callback;
    }

    /**
     * Readable name of the UMP status, used only for logging; gives the text "null" before
     * manageConsent has fetched the consent information.
     */
    private String getConsent() {
        String ret = "null";
        if(mConsentInformation != null) {
            int consentStatus = mConsentInformation.getConsentStatus();
            switch (consentStatus) {
                case ConsentInformation.ConsentStatus.REQUIRED:
                    ret = "REQUIRED";
                    break;
                case ConsentInformation.ConsentStatus.OBTAINED:
                    ret = "OBTAINED";
                    break;
                case ConsentInformation.ConsentStatus.NOT_REQUIRED:
                    ret = "NOT_REQUIRED";
                    break;
                case ConsentInformation.ConsentStatus.UNKNOWN:
                default:
                    ret = "UNKNOWN";
            }
        }
        return ret;
    }

    /**
     * A missing string gives UNKNOWN. A string with no '1' gives DECLINE. Any '0', or fewer than
     * 11 characters, gives PARTIAL, so "1111111111" (10 ones) is PARTIAL while "11111111111" is
     * ACCEPT.
     */
    private TTPUMPConsentState getConsentState() {
        String consentStr = getTCFStringFromSharedPreferences();
        if (consentStr != null) {
            Log.d(TAG, "getConsentState:IABTCF_PurposeConsents=" + consentStr + " length = " + consentStr.length());
        } else {
            Log.d(TAG, "getConsentState:IABTCF_PurposeConsents doesn't exist");
            return TTPUMPConsentState.UNKNOWN;
        }
        if (!consentStr.contains("1")) {
            return TTPUMPConsentState.DECLINE;
        }
        if (consentStr.contains("0") || consentStr.length() < 11) {
            return TTPUMPConsentState.PARTIAL;
        }
        return TTPUMPConsentState.ACCEPT;
    }

    /**
     * Only ACCEPT maps to PA. PARTIAL and DECLINE both map to NPA. UNKNOWN maps to UA for
     * under-age audiences and stays UNKNOWN otherwise.
     */
    private ConsentType getConsentType(TTPUMPConsentState consentUMPState) {
        ConsentType ret = ConsentType.UNKNOWN;
        if (consentUMPState == TTPUMPConsentState.ACCEPT) {
            ret = ConsentType.PA;
        } else if (consentUMPState == TTPUMPConsentState.UNKNOWN) {
            if (mAudience.isUnderAged()) {
                ret = ConsentType.UA;
            } else {
                ret = ConsentType.UNKNOWN;
            }
        } else {
            ret = ConsentType.NPA;
        }
        return ret;
    }

    /**
     * Reads the standard IAB TCF purpose-consents key from the app's default shared preferences;
     * each character is '0' or '1', one per purpose.
     */
    @Nullable
    private String getTCFStringFromSharedPreferences() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mAppInfo.getActivity().getApplicationContext());
        return sharedPreferences.getString("IABTCF_PurposeConsents", null);
    }

    /**
     * Runs on the UI thread, and the provider is marked ready whether the load succeeds or fails,
     * so a form error never blocks startup.
     */
    private void loadConsentForm() {
        Log.d(TAG, "loadConsentForm:consent=" + getConsent());
        mAppInfo.getActivity().runOnUiThread(() -> {
            UserMessagingPlatform.loadConsentForm(mAppInfo.getActivity(), consentForm -> {
                Log.d(TAG, "loadConsentForm:onConsentFormLoadSuccess:");
                mConsentForm = consentForm;
                manageConsentPostProcess();
            }, formError -> {
                Log.d(TAG, "loadConsentForm:onConsentFormLoadFailure:" + formError.getMessage());
                manageConsentPostProcess();
            });
        });
    }

    /**
     * Guards against a second notification, because both the load callbacks and later form reloads
     * route through here.
     */
    private void manageConsentPostProcess() {
        Log.d(TAG, "manageConsentPostProcess:mProviderReady=" + mProviderReady);
        if(mProviderReady) return;
        mProviderReady = true;
        mCallback.consentProviderIsReady();
    }

    private void sendConsentEvent(TTPUMPConsentState consentState) {
        // With no analytics instance the event is dropped without notice.
        if(mAnalytics == null) return;

        JSONObject consentObject = new JSONObject();
        try {
            consentObject.put("consent", consentState.ordinal());
            mAnalytics.logEvent(4L, "ttpUmpConsentForm",  consentObject, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * In mixed mode with no age known yet, the under-age tag cannot be set, so the request is put
     * off until a later manageConsent call.
     */
    private boolean shouldSendConsentRequest() {
        if(mAudience.getAudienceMode() == AudienceMode.MIXED_UNKNOWN) { //audience is not set - so calling consent might not be ok.
            Log.v(TAG, "shouldSendConsentRequest:not calling consent since we are mixed mode and age was not set yet.");
            return false;
        }
        return true;
    }

    /**
     * Other popups are paused before the form is shown and resumed when it is dismissed, so they
     * do not overlap it. Precondition: mConsentForm is non-null, which both callers check.
     */
    private void showConsentForm() {
        Log.d(TAG, "showConsentForm:consentUMP=" + getConsent());
        if(mPopupNotifier != null){
            mPopupNotifier.requestPopupAction(PopupNotifier.Action.PAUSE, getClass().getSimpleName());
        }
        mAppInfo.getActivity().runOnUiThread(() -> {
            mConsentForm.show(mAppInfo.getActivity(), formError -> {
                Log.d(TAG, "showConsentForm:onConsentFormDismissed=" + getConsent());
                if(formError != null) {
                    Log.d(TAG, "showConsentForm:formError=" + formError.getMessage());
                }
                if(mPopupNotifier != null){
                    mPopupNotifier.requestPopupAction(PopupNotifier.Action.RESUME, getClass().getSimpleName());
                }
                // A form that failed to show gave no answer, so nothing is recorded; a fresh form
                // is still loaded for the next request.
                if(formError != null) {
                    loadConsentForm();
                    return;
                }
                TTPUMPConsentState consentUMPState = getConsentState();
                sendConsentEvent(consentUMPState);
                ConsentType consentType = getConsentType(consentUMPState);
                // An answered form never stays UNKNOWN; for example, a missing string for an adult
                // audience is stored as NPA.
                if(consentType == ConsentType.UNKNOWN) {
                    consentType = ConsentType.NPA;
                }
                mConsentState.setUserExplicitConsent(consentType);
                // A UMP form is loaded afresh here so a later request has one to show; the ready
                // guard keeps this reload from notifying the callback again.
                loadConsentForm();
            });
        });
    }

    /**
     * Plain dialog with one OK button that only dismisses it.
     */
    private void showNoInternetConnectionDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mAppInfo.getActivity());
        String warning = "In order to manage consent please turn on your internet connection.";
        String error = "No Internet Connection";
        alertDialogBuilder.setMessage(warning)
                .setTitle(error)
                .setNeutralButton("OK",null);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    public void handleServerResponse(TTPConsentState consentState, ConsentType consentType, JurisdictionType jurisdictionType) {
        mIsConsentRequired = false;
        // UMP is used only for GDPR users who are not already marked NE; every other case takes
        // the server's answer as it is.
        if(jurisdictionType != JurisdictionType.GDPR || consentType == ConsentType.NE) {
            consentState.setConsent(consentType, jurisdictionType);
        }  else {
            if(mConsentInformation == null) {
                // The UMP status was never fetched, so the non-personalized default is used.
                consentState.setConsent(ConsentType.NPA, jurisdictionType);
            } else {
                int consentStatus = mConsentInformation.getConsentStatus();
                switch (consentStatus){
                    case ConsentInformation.ConsentStatus.UNKNOWN:
                        // For UNKNOWN and REQUIRED the consent stays UNKNOWN and is flagged as
                        // required, so the form can still be requested.
                        mIsConsentRequired = true;
                        consentState.setConsent(ConsentType.UNKNOWN, jurisdictionType);
                        break;
                    case ConsentInformation.ConsentStatus.REQUIRED:
                        mIsConsentRequired = true;
                        mIsUmpConsentMode = true;
                        consentState.setConsent(ConsentType.UNKNOWN, jurisdictionType);
                        break;
                    case ConsentInformation.ConsentStatus.NOT_REQUIRED:
                        consentState.setConsent(ConsentType.NE, jurisdictionType);
                        break;
                    case ConsentInformation.ConsentStatus.OBTAINED:
                        // Consent is marked required only when the server itself reported UNKNOWN;
                        // the stored type comes from the device's TCF string.
                        mIsConsentRequired = consentType == ConsentType.UNKNOWN;
                        mIsUmpConsentMode = true;
                        TTPUMPConsentState consentUMPState = getConsentState();
                        consentState.setConsent(getConsentType(consentUMPState), jurisdictionType);
                        break;
                }
            }
        }
    }

    /**
     * True when the string is missing or shorter than 4 characters. Otherwise both index 2 and
     * index 3 must be '1'; for example, "1011" gives true and "1101" gives false.
     */
    @Override
    public boolean hasUserConsentedToPersonalizedAds() {
        String consentStr = getTCFStringFromSharedPreferences();
        Log.d(TAG, "hasUserConsentedToPersonalizedAds:" + consentStr);
        return (consentStr == null || consentStr.length() < 4 || ( consentStr.charAt(2) == '1' && consentStr.charAt(3) == '1'));
    }

    /**
     * Same pattern as above, using index 0 and index 6; anything shorter than 7 characters counts
     * as granted.
     */
    @Override
    public boolean hasUserGrantedConsentToPersonalData() {
        String consentStr = getTCFStringFromSharedPreferences();
        Log.d(TAG, "hasUserGrantedConsentToPersonalData:" + consentStr);
        return (consentStr == null || consentStr.length() < 7 || ( consentStr.charAt(0) == '1' && consentStr.charAt(6) == '1'));
    }

    public boolean isConsentRequired() {
        return mIsConsentRequired;
    }

    @Override
    public boolean isProviderReady() {
        return mProviderReady;
    }

    public boolean isUmpConsentMode() {
        return mIsUmpConsentMode;
    }

    @Override
    public void manageConsent() {
        Log.d(TAG, "manageConsent::");

        if(!shouldSendConsentRequest()) {
            Log.d(TAG, "manageConsent::not shouldSendConsentRequest");
            return;
        }

        // Once ready, repeat calls do nothing, so the consent status is not requested again in
        // this instance.
        if(mProviderReady){
            Log.d(TAG, "manageConsent::consent is ready");
            return;
        }

        // The under-age flag is read when this call runs, which is why shouldSendConsentRequest
        // first waits for a known audience.
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(mAudience.isUnderAged())
                .build();

        mConsentInformation = UserMessagingPlatform.getConsentInformation(mAppInfo.getActivity());
        // Whichever callback runs, the flow ends in manageConsentPostProcess, either directly or
        // after loadConsentForm.
        mConsentInformation.requestConsentInfoUpdate(mAppInfo.getActivity(), params, () -> {
            Log.d(TAG, "manageConsent::requestConsentInfoUpdate:onConsentInfoUpdateSuccess:consent=" + getConsent());
            if (mConsentInformation.isConsentFormAvailable()) {
                loadConsentForm();
            } else {
                manageConsentPostProcess();
            }
        },(FormError formError) -> {
            Log.d(TAG, "manageConsent::requestConsentInfoUpdate:onConsentInfoUpdateFailure:" + formError.getMessage());
            Log.d(TAG, "manageConsent::requestConsentInfoUpdate:onConsentInfoUpdateFailure:consent=" + getConsent());
            manageConsentPostProcess();
        });
    }

    /**
     * The delegate, form type and web form are ignored; only the cached UMP form is used.
     */
    @Override
    public void showConsentForm(TTPPrivacySettingsDelegate delegate, ConsentFormType consentType, TTPGDPRExplicitConsentWebViewForm form) {
        Log.d(TAG, "showConsentForm:: ");
        if (mConsentForm != null) {
            showConsentForm();
        } else {
            Log.e(TAG, "showConsentForm::consent form UMP is null");
        }
    }

    @Override
    public void showPrivacySettings(String url, TTPPrivacySettingsDelegate delegate) {
        Log.d(TAG, "showPrivacySettings::");
        //if jurisdiction is GDPR, the settings page offers an action that opens the UMP consent form.
        if (isGdprJurisdiction()) {
            Log.d(TAG, "showPrivacySettings:showConsentForm:");
            TTPFormWebView.TTPFormAction umpConsentFormAction =  new TTPFormWebView.TTPFormAction("showUMP", object -> {
                Log.d(TAG, "webFormAddActions::showUMP: ");
                if (isNetworkAvailable()) {
                    if (mConsentForm != null) {
                        showConsentForm();
                    } else {
                        Log.d(TAG, "showPrivacySettings:showConsentForm: consent form is null");
                    }
                } else {
                    showNoInternetConnectionDialog();
                }
            });
            // A null URL is passed here, while the non-GDPR branch passes the caller's URL and no
            // extra action.
            showPrivacyFormWebView(null, delegate, umpConsentFormAction);
        } else {
            showPrivacyFormWebView(url, delegate, null);
        }
    }
}
