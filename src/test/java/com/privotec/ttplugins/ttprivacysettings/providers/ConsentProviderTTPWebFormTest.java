/*
 * Drives the privacy settings web form, with consent preset to PA under GDPR so that the form may
 * open. The consentProvider setting picks the page. TTP loads the given URL when online and the
 * bundled page when offline. UMP always loads the bundled TCF page. Only one form is open at a
 * time; page messages change the consent, and close or a back press removes the form and reports
 * "closed" to the delegate.
 */
package com.privotec.ttplugins.ttprivacysettings.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.privotec.ttplugins.TestGame;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.enums.ConsentType;
import com.privotec.ttplugins.ttpcore.enums.JurisdictionType;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPCachedListenableConsentState;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ConsentProviderTTPWebFormTest {
    private static final String PRIVACY_URL = "https://privacy.invalid/settings";
    private final Activity activity = TestGame.activity();
    private final TestGame.Delegate delegate = new TestGame.Delegate();

    /**
     * Setting PA under GDPR is required because the settings form does not open while consent is
     * unknown.
     */
    private TTPServiceManager.ServiceMap start(String consentProvider) throws Exception {
        TTPServiceManager.ServiceMap services = TestGame.start(activity, "{}", "{consentProvider: '" + consentProvider + "'}");
        services.getService(TTPCachedListenableConsentState.class).setConsent(ConsentType.PA, JurisdictionType.GDPR);
        return services;
    }

    @Test
    public void remoteUrlOnlineLocalPageOffline() throws Exception {
        TTPServiceManager.ServiceMap services = start("TTP");
        services.getService(ITTPConsentProvider.class).showPrivacySettings(PRIVACY_URL, delegate);
        // The remote URL gets the consent type appended as its first query parameter.
        assertTrue(TestGame.loadedUrl(activity).startsWith(PRIVACY_URL + "?consentType=PA&"));
        // Closing the first form matters: a second show while it is open adds no form, so the
        // offline check would otherwise see the old page.
        services.getService(TTPServiceManager.class).onBackPressed();

        TestGame.setOffline(activity);
        services.getService(ITTPConsentProvider.class).showPrivacySettings(PRIVACY_URL, delegate);
        assertTrue(TestGame.loadedUrl(activity).startsWith("file:///android_asset/privacyForm/index.html?consentType=PA&"));
    }

    @Test
    public void oneFormAtATimeWhoseActionsChangeTheConsent() throws Exception {
        TTPServiceManager.ServiceMap services = start("TTP");
        ITTPConsentProvider provider = services.getService(ITTPConsentProvider.class);
        TTPCachedListenableConsentState state = services.getService(TTPCachedListenableConsentState.class);
        provider.showPrivacySettings(null, delegate);
        // The second call adds no view while the first form is still open.
        provider.showPrivacySettings(null, delegate);
        assertEquals(1, TestGame.views(activity, WebView.class).size());

        TestGame.page(activity).postMessage("gdprConsent", "{consentType: 'NPA'}");
        assertEquals(ConsentType.NPA, state.getConsentType());
        // A ccpaConsent message changes the type but keeps the GDPR jurisdiction.
        TestGame.page(activity).postMessage("ccpaConsent", "{consentType: 'PA'}");
        assertEquals(ConsentType.PA, state.getConsentType());
        assertEquals(JurisdictionType.GDPR, state.getJurisdictionType());
        TestGame.page(activity).postMessage("close", "{}");
        assertNull(TestGame.webView(activity));
        // The delegate hears "closed" exactly once, and afterwards a form can open again.
        assertEquals(Collections.singletonList("closed"), delegate.calls);

        provider.showPrivacySettings(null, delegate);
        assertEquals(1, TestGame.views(activity, WebView.class).size());
    }

    @Test
    public void backPressClosesTheFormAndTellsTheDelegate() throws Exception {
        TTPServiceManager.ServiceMap services = start("TTP");
        TTPServiceManager serviceManager = services.getService(TTPServiceManager.class);
        services.getService(ITTPConsentProvider.class).showPrivacySettings(null, delegate);

        // onBackPressed returns true when it closed a form and false once no form is open.
        assertTrue(serviceManager.onBackPressed());
        assertNull(TestGame.webView(activity));
        assertEquals(Collections.singletonList("closed"), delegate.calls);
        assertFalse(serviceManager.onBackPressed());
    }

    @Test
    public void umpPageShowsTheUMPFormOnlineAndANoInternetDialogOffline() throws Exception {
        TTPServiceManager.ServiceMap services = start("UMP");
        services.getService(ITTPConsentProvider.class).showPrivacySettings(PRIVACY_URL, delegate);
        // Under UMP the given URL is ignored in favour of the bundled TCF page.
        assertTrue(TestGame.loadedUrl(activity).startsWith("file:///android_asset/privacyFormTCF/index.html?"));

        // showUMP opens the ConsentForm dialog, recognised by the title ConsentForm.show sets;
        // offline it opens a No Internet Connection dialog instead.
        TestGame.page(activity).postMessage("showUMP", "{}");
        assertEquals("Consent (stand-in)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        TestGame.setOffline(activity);
        TestGame.page(activity).postMessage("showUMP", "{}");
        assertEquals("No Internet Connection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
