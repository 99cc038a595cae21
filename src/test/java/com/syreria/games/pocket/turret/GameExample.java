/*
 * Runs the game's startup on an Activity built by Robolectric. It then starts TTPServiceManager
 * with a configuration that turns on event export and picks the TTP consent provider. Finally it
 * tracks one interstitial of 0.25 and prints the Firebase user property entries logged for
 * ttpInterRev.
 */
package com.syreria.games.pocket.turret;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.galtevik.NativeLoaderActivity;
import com.privotec.ttplugins.TestGame;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.common.TTPEventsFileHandler;
import com.privotec.ttplugins.ttpcore.interfaces.RevenueTracker;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The example: the game's part, on an Activity that Robolectric builds. Run it with the README's
 * start command.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NativeLoaderActivity.ll();
        // Idling the main looper runs anything the two calls above posted before the service
        // manager is created.
        NativeLoaderActivity.DoSmth(activity);
        shadowOf(Looper.getMainLooper()).idle();

        // additionalConfig carries the export flag and privacySettings the consent provider, the
        // same settings the tests pass through TestGame.start.
        JSONObject configuration = new JSONObject()
                .put("additionalConfig", new JSONObject().put("exportLogEvent", true))
                .put("privacySettings", new JSONObject().put("consentProvider", "TTP"));
        TTPServiceManager serviceManager = new TTPServiceManager(activity, configuration);

        serviceManager.getServiceMap().getService(RevenueTracker.class)
                .trackAdUserProperties(TTPAdType.INTERSTITIALS, 0.25f);

        // ttpInterRev should hold 0.25, the interstitial revenue tracked above; the next statement
        // prints the raw JSON of that lookup.
        TestGame.events(TTPEventsFileHandler.AGENT_FIREBASE_USER_PROPERTIES, "ttpInterRev", 1);
        System.out.println(TTPEventsFileHandler.getInstance()
                .getEventsFromLogFile(TTPEventsFileHandler.AGENT_FIREBASE_USER_PROPERTIES, "ttpInterRev"));
    }
}
