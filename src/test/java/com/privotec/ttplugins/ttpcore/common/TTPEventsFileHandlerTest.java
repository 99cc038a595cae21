/*
 * Checks the analytics event log through a started test game. With exportLogEvent on, events sent
 * through Analytics are written to a log file and can be found by agent and event name, and a
 * "Send Logs" button shares that file. With export off, no file is written and no button appears.
 * Each test starts the game with two JSON configuration strings, and the first one carries the
 * export options.
 */
package com.privotec.ttplugins.ttpcore.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;

import com.privotec.ttplugins.TestGame;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TTPEventsFileHandlerTest {
    private final Activity activity = TestGame.activity();

    @Test
    public void loggedEventIsFoundByItsAgentAndName() throws Exception {
        Analytics analytics = TestGame.start(activity, "{exportLogEvent: true}", "{}").getService(Analytics.class);
        analytics.logEvent(4L, "levelUp", new JSONObject().put("level", 3), false);
        analytics.logEvent(4L, "levelDown", new JSONObject(), false);

        // The levelDown lookup's result is dropped; the levelUp lookup below returns one entry,
        // which shows that the name filter leaves levelDown out.
        TestGame.events(TTPEventsFileHandler.AGENT_FIREBASE, "levelDown", 1);
        JSONArray events = TestGame.events(TTPEventsFileHandler.AGENT_FIREBASE, "levelUp", 1);
        assertEquals(1, events.length());
        // The logged parameters come back under eventParams, so level 3 is read from there.
        assertEquals(3, events.getJSONObject(0).getJSONObject("eventParams").getInt("level"));
        // The same event queried under the Adjust agent finds nothing, and an empty lookup yields
        // a JSON object with an empty events array, not null.
        assertEquals("{\"events\":[]}", TTPEventsFileHandler.getInstance().getEventsFromLogFile(TTPEventsFileHandler.AGENT_ADJUST, "levelUp"));
    }

    @Test
    public void withExportOffNothingIsWrittenAndNoButtonShows() throws Exception {
        Analytics analytics = TestGame.start(activity, "{}", "{}").getService(Analytics.class);
        analytics.logEvent(4L, "levelUp", new JSONObject(), false);
        // The pause gives any asynchronous write time to land, so the missing file reflects export
        // being off rather than a write still pending.
        Thread.sleep(200);
        assertFalse(new File(activity.getCacheDir(), "ttp/analytics/ttp-analytics-events.log").exists());
        assertTrue(TestGame.views(activity, Button.class).isEmpty());

        // Turning export on is not enough for the button: addExportLogsButton false keeps it
        // hidden.
        TestGame.start(activity, "{exportLogEvent: true, addExportLogsButton: false}", "{}");
        assertTrue(TestGame.views(activity, Button.class).isEmpty());
    }

    @Test
    public void sendLogsSharesTheLogFileThroughTheFileProvider() throws Exception {
        TestGame.start(activity, "{exportLogEvent: true}", "{}");
        Button button = TestGame.views(activity, Button.class).get(0);
        assertEquals("Send Logs", button.getText().toString());

        button.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent, whose EXTRA_STREAM holds a content URI from the
        // app's fileprovider authority rather than a raw file path.
        Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals(activity.getPackageName() + ".fileprovider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("/ttp-analytics-events.log"));
    }
}
