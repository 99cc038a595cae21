/*
 * Tests ConsentProviderUMP against the com.google.android.ump classes. These keep one
 * ConsentInformation per application context. An update reports OBTAINED when the default
 * preferences hold IABTCF_PurposeConsents, and REQUIRED otherwise. The form's two buttons write
 * eleven '1' or eleven '0' purpose flags. The tests write that preference directly, answer the
 * form's dialog, and check how the provider maps UMP status and server responses onto the cached
 * consent state and how it reads the flags.
 */
package com.privotec.ttplugins.ttprivacysettings.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.privotec.ttplugins.TestGame;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.common.TTPEventsFileHandler;
import com.privotec.ttplugins.ttpcore.enums.ConsentType;
import com.privotec.ttplugins.ttpcore.enums.JurisdictionType;
import com.privotec.ttplugins.ttprivacysettings.consent.ConsentFormType;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPCachedListenableConsentState;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ConsentProviderUMPTest {
    private final Activity activity = TestGame.activity();

    /**
     * audienceMode decides readiness: NON_CHILDREN is ready right after start, MIXED_UNKNOWN is
     * not.
     */
    private TTPServiceManager.ServiceMap startUMP(String audienceMode) throws Exception {
        return TestGame.start(activity, "{exportLogEvent: true}", "{consentProvider: 'UMP', audienceMode: '" + audienceMode + "'}");
    }

    private void storePurposeConsents(String purposeConsents) {
        // commit writes synchronously, so the value is present before the provider or an update
        // next reads it.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("IABTCF_PurposeConsents", purposeConsents).commit();
    }

    private static void answerForm(int button) {
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(form.isShowing());
        form.getButton(button).performClick();
        // Idling the main looper runs work posted by the click before the caller's assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void manageConsentReadiesTheFormWhoseAnswerIsStoredAndLogged() throws Exception {
        TTPServiceManager.ServiceMap services = startUMP("NON_CHILDREN");
        ITTPConsentProvider provider = services.getService(ITTPConsentProvider.class);
        TTPCachedListenableConsentState state = services.getService(TTPCachedListenableConsentState.class);
        assertTrue(provider.isProviderReady());

        provider.showConsentForm(null, ConsentFormType.GDPR, null);
        answerForm(DialogInterface.BUTTON_POSITIVE);
        assertEquals(ConsentType.PA, state.getConsentType());
        JSONArray events = TestGame.events(TTPEventsFileHandler.AGENT_FIREBASE, "ttpUmpConsentForm", 1);
        // The logged consent value is the number 1 for a positive answer.
        assertEquals(1, events.getJSONObject(0).getJSONObject("eventParams").getInt("consent"));

        provider.showConsentForm(null, ConsentFormType.GDPR, null);
        answerForm(DialogInterface.BUTTON_NEGATIVE);
        // The decline button writes all-'0' flags, and the state becomes NPA.
        assertEquals(ConsentType.NPA, state.getConsentType());
    }

    @Test
    public void mixedAudienceWaitsAndGDPRFallsBackToNPA() throws Exception {
        TTPServiceManager.ServiceMap services = startUMP("MIXED_UNKNOWN");
        ConsentProviderUMP provider = (ConsentProviderUMP) services.getService(ITTPConsentProvider.class);
        TTPCachedListenableConsentState state = services.getService(TTPCachedListenableConsentState.class);
        assertFalse(provider.isProviderReady());

        provider.handleServerResponse(state, ConsentType.UNKNOWN, JurisdictionType.GDPR);
        // Under MIXED_UNKNOWN, a GDPR response without consent falls back to NPA, which no longer
        // requires consent.
        assertEquals(ConsentType.NPA, state.getConsentType());
        assertFalse(provider.isConsentRequired());
    }

    @Test
    public void serverResponseFollowsTheUMPStatus() throws Exception {
        TTPServiceManager.ServiceMap services = startUMP("NON_CHILDREN");
        ConsentProviderUMP provider = (ConsentProviderUMP) services.getService(ITTPConsentProvider.class);
        TTPCachedListenableConsentState state = services.getService(TTPCachedListenableConsentState.class);

        // A CCPA response passes through unchanged, as does NE under GDPR, which also leaves UMP
        // consent mode off.
        provider.handleServerResponse(state, ConsentType.PA, JurisdictionType.CCPA);
        assertEquals(ConsentType.PA, state.getConsentType());
        provider.handleServerResponse(state, ConsentType.NE, JurisdictionType.GDPR);
        assertEquals(ConsentType.NE, state.getConsentType());
        assertFalse(provider.isUmpConsentMode());

        // no IABTCF_PurposeConsents yet: REQUIRED
        provider.handleServerResponse(state, ConsentType.PA, JurisdictionType.GDPR);
        // With no stored flags the update reports REQUIRED, so the server's PA is replaced by
        // UNKNOWN and UMP consent mode turns on.
        assertEquals(ConsentType.UNKNOWN, state.getConsentType());
        assertTrue(provider.isConsentRequired());
        assertTrue(provider.isUmpConsentMode());

        // OBTAINED
        storePurposeConsents("11111111111");
        provider = (ConsentProviderUMP) startUMP("NON_CHILDREN").getService(ITTPConsentProvider.class);
        provider.handleServerResponse(state, ConsentType.PA, JurisdictionType.GDPR);
        assertEquals(ConsentType.PA, state.getConsentType());
        assertFalse(provider.isConsentRequired());
        provider.handleServerResponse(state, ConsentType.UNKNOWN, JurisdictionType.GDPR);
        // Even when OBTAINED, an UNKNOWN server response makes consent required again.
        assertTrue(provider.isConsentRequired());
        // Ten flags, one fewer than the form writes, turn the server's PA into NPA.
        storePurposeConsents("1111111111");
        provider.handleServerResponse(state, ConsentType.PA, JurisdictionType.GDPR);
        assertEquals(ConsentType.NPA, state.getConsentType());
    }

    @Test
    public void tcfChecksReadTheirPurposesOnlyFromLongEnoughStrings() throws Exception {
        // With no stored flags both checks return true.
        ITTPConsentProvider provider = startUMP("NON_CHILDREN").getService(ITTPConsentProvider.class);
        assertTrue(provider.hasUserConsentedToPersonalizedAds());
        assertTrue(provider.hasUserGrantedConsentToPersonalData());

        // "0011000" has '0' first and '1' third and fourth: personalized ads pass and personal
        // data fails; "1000001" reverses both results.
        storePurposeConsents("0011000");
        assertTrue(provider.hasUserConsentedToPersonalizedAds());
        assertFalse(provider.hasUserGrantedConsentToPersonalData());

        storePurposeConsents("1000001");
        assertFalse(provider.hasUserConsentedToPersonalizedAds());
        assertTrue(provider.hasUserGrantedConsentToPersonalData());

        // A three-character string is too short for the personalized-ads check, which then stays
        // true, while its leading '1' keeps personal data granted.
        storePurposeConsents("100");
        assertTrue(provider.hasUserConsentedToPersonalizedAds());
        assertTrue(provider.hasUserGrantedConsentToPersonalData());
    }
}
