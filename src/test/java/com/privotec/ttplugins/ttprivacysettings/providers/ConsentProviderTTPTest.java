/*
 * Covers ConsentProviderTTP in three areas. First, how a server response sets the cached consent
 * state and whether consent is still required. Second, how showConsentForm either opens the
 * explicit GDPR web form itself or hands the form type to the delegate, depending on
 * usePSDKGDPRPopups. Third, when the privacy settings page may open. TestGame.Delegate records
 * each callback as a string in calls, which the tests compare. Messages posted through
 * TestGame.page drive whichever form is open.
 */
package com.privotec.ttplugins.ttprivacysettings.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.privotec.ttplugins.TestGame;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.common.TTPEventsFileHandler;
import com.privotec.ttplugins.ttpcore.enums.ConsentType;
import com.privotec.ttplugins.ttpcore.enums.JurisdictionType;
import com.privotec.ttplugins.ttprivacysettings.consent.ConsentFormType;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPCachedListenableConsentState;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPGDPRExplicitConsentWebViewForm;

import java.util.Collections;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConsentProviderTTPTest {
    private static final String GDPR_URL = "https://consent.invalid/gdpr";
    private final Activity activity = TestGame.activity();
    /**
     * Recorded callbacks such as "ready NONE" or "closed" build up in calls across the whole test.
     */
    private final TestGame.Delegate delegate = new TestGame.Delegate();

    @Test
    public void consentIsRequiredOnlyWhenUnknownUnderGDPR() throws Exception {
        TTPServiceManager.ServiceMap services = TestGame.start(activity, "{}", "{}");
        ConsentProviderTTP provider = (ConsentProviderTTP) services.getService(ITTPConsentProvider.class);
        TTPCachedListenableConsentState state = services.getService(TTPCachedListenableConsentState.class);

        // Only the pair UNKNOWN plus GDPR leaves consent required; UNKNOWN under CCPA, or a known
        // type under GDPR, does not.
        provider.handleServerResponse(state, ConsentType.UNKNOWN, JurisdictionType.GDPR);
        assertTrue(provider.isConsentRequired());
        provider.handleServerResponse(state, ConsentType.UNKNOWN, JurisdictionType.CCPA);
        assertFalse(provider.isConsentRequired());
        provider.handleServerResponse(state, ConsentType.NPA, JurisdictionType.GDPR);
        assertFalse(provider.isConsentRequired());
        // The response is stored in the shared TTPCachedListenableConsentState, so other services
        // read the same type and jurisdiction.
        assertEquals(ConsentType.NPA, state.getConsentType());
        assertEquals(JurisdictionType.GDPR, state.getJurisdictionType());
        // Both checks still report true after an NPA response under this provider.
        assertTrue(provider.hasUserConsentedToPersonalizedAds());
        assertTrue(provider.hasUserGrantedConsentToPersonalData());
    }

    @Test
    public void withPSDKPopupsTheExplicitFormShowsAndItsAnswerIsLogged() throws Exception {
        TTPServiceManager.ServiceMap services = TestGame.start(activity, "{exportLogEvent: true}",
                "{usePSDKGDPRPopups: true, gdprExplicitConsentUrl: '" + GDPR_URL + "'}");
        ITTPConsentProvider provider = services.getService(ITTPConsentProvider.class);
        TTPGDPRExplicitConsentWebViewForm form = services.getService(TTPGDPRExplicitConsentWebViewForm.class);

        provider.showConsentForm(delegate, ConsentFormType.GDPR, form);
        // With PSDK popups the provider shows the form itself, so the delegate hears "ready" with
        // NONE instead of a form type.
        assertEquals(Collections.singletonList("ready NONE"), delegate.calls);
        assertEquals(GDPR_URL, TestGame.loadedUrl(activity));

        // A gdprConsent message sets the consent type, and close removes the web view; the answer
        // is also logged to Firebase as ttpGdprExplicitConsentForm with the type's name.
        TestGame.page(activity).postMessage("gdprConsent", "{consentType: 'PA'}");
        TestGame.page(activity).postMessage("close", "{}");
        assertNull(TestGame.webView(activity));
        assertEquals(ConsentType.PA, services.getService(TTPCachedListenableConsentState.class).getConsentType());
        JSONArray answers = TestGame.events(TTPEventsFileHandler.AGENT_FIREBASE, "ttpGdprExplicitConsentForm", 1);
        assertEquals("PA", answers.getJSONObject(0).getJSONObject("eventParams").getString("consent"));

        // Offline, showing the form does nothing: there is no new delegate call and no web view.
        TestGame.setOffline(activity);
        provider.showConsentForm(delegate, ConsentFormType.GDPR, form);
        assertEquals(1, delegate.calls.size());
        assertNull(TestGame.webView(activity));
    }

    @Test
    public void withoutPSDKPopupsTheDelegateGetsTheFormType() throws Exception {
        TTPServiceManager.ServiceMap services = TestGame.start(activity, "{}", "{gdprExplicitConsentUrl: '" + GDPR_URL + "'}");
        services.getService(ITTPConsentProvider.class).showConsentForm(delegate, ConsentFormType.GDPR,
                services.getService(TTPGDPRExplicitConsentWebViewForm.class));
        // Without PSDK popups no web view opens; the delegate is told GDPR instead.
        assertEquals(Collections.singletonList("ready GDPR"), delegate.calls);
        assertNull(TestGame.webView(activity));
    }

    @Test
    public void privacySettingsOpenOnlyAtNPAOrPA() throws Exception {
        TTPServiceManager.ServiceMap services = TestGame.start(activity, "{}", "{}");
        ITTPConsentProvider provider = services.getService(ITTPConsentProvider.class);
        TTPCachedListenableConsentState state = services.getService(TTPCachedListenableConsentState.class);

        // With the initial consent state the settings do not open; after PA under GDPR they do.
        provider.showPrivacySettings(null, delegate);
        assertNull(TestGame.webView(activity));
        state.setConsent(ConsentType.PA, JurisdictionType.GDPR);
        provider.showPrivacySettings(null, delegate);
        // A null URL falls back to the bundled asset page, with the consent type, store and plugin
        // version passed as query parameters.
        assertEquals("file:///android_asset/privacyForm/index.html?consentType=PA&store=google&ttPluginsVersion="
                + TTPServiceManager.getTTPVersion(), TestGame.loadedUrl(activity));
    }
}
