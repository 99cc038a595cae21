/*
 * Records analytics events as JSON lines in a cache file, but only when init finds exportLogEvent
 * set in the additionalConfig configuration. writeEvent stamps each event with the current time
 * and puts the line on a queue, and a background thread started by init takes lines off it and
 * appends them to the file. Appending, reading back with getEventsFromLogFile and sharing through
 * an optional on-screen button all lock the one shared instance, so a read never sees a
 * half-written line. init must run before any other use, since the file path, file helper and
 * queue are set only there.
 */
package com.privotec.ttplugins.ttpcore.common;

import android.app.Activity;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import com.privotec.ttplugins.ttpcore.TTPServiceManager;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TTPEventsFileHandler
{

    public static final String AGENT_FIREBASE = "Firebase";
    public static final String AGENT_FIREBASE_USER_PROPERTIES = "FirebaseUserProperties";
    public static final String AGENT_APPS_FLYER = "AppsFlyer";
    public static final String AGENT_ADJUST = "Adjust";

    /**
     * Uses the fully qualified class name as the log tag.
     */
    private static final String TAG = TTPEventsFileHandler.class.getName();
    private static final String TTP_EVENTS_LOG_FILE = "ttp-analytics-events.log";
    /**
     * Created lazily and guarded by the class lock in getInstance.
     */
    private static TTPEventsFileHandler INSTANCE;
    /**
     * mFileUtils, mQueue, mFilePath, mDateFormatter and mAppId are assigned only in init and only
     * when export is enabled, and stay null otherwise.
     */
    private TTPFileUtils mFileUtils;
    private LinkedBlockingQueue<String> mQueue;
    private String mFilePath;
    private DateTimeFormatter mDateFormatter;
    private boolean mIsEnabled;
    private String mAppId;


    private TTPEventsFileHandler() { }

    /**
     * The null check and the creation both sit inside the class lock, so concurrent first calls
     * still create one instance.
     */
    public static TTPEventsFileHandler getInstance()
    {
        synchronized (TTPEventsFileHandler.class)
        {
            if(INSTANCE == null)
            {
                INSTANCE = new TTPEventsFileHandler();
            }
            return INSTANCE;
        }

    }

    private void addExportLogButton(final Activity activity)
    {
        // Views may only be touched on the UI thread, so all layout work is posted there and may
        // run after init returns.
        activity.runOnUiThread(() -> {
            Button button = new Button(activity);
            button.setText("Send Logs");


            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int screenHeight = displayMetrics.heightPixels;
            int screenWidth = displayMetrics.widthPixels;

            ViewGroup contentView = activity.getWindow().getDecorView().findViewById(android.R.id.content);

            RelativeLayout relativeLayout = new RelativeLayout(activity);
            RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            relativeLayout.setLayoutParams(lay);

            // For a 1080 by 1920 screen the button is 540 by 240 pixels, placed 540 from the left
            // and 480 from the top, filling the right half of the overlay.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    screenWidth/2, screenHeight/8);
            layoutParams.setMargins(
                    screenWidth/2,
                    screenHeight/4,
                    0,
                    0);
            button.setLayoutParams(layoutParams);
            // Alpha 0.2 draws the button at one fifth opacity over the app's content.
            button.setAlpha(0.2f);


            button.setOnClickListener(view -> synchronizedShare(activity));

            // The overlay is added to the activity's content view, which android.R.id.content
            // resolves to.
            contentView.addView(relativeLayout);
            relativeLayout.addView(button);
        });


    }

    /**
     * FileProvider.getUriForFile throws IllegalArgumentException when no provider with the
     * authority appId + ".fileprovider" covers the file's location.
     */
    private synchronized void synchronizedShare(Activity activity)
    {
        File myFile = new File(mFilePath);
        Uri uri = FileProvider.getUriForFile(activity, mAppId + ".fileprovider", myFile);
        Log.d(TAG, "share file: " + uri);
        new ShareCompat.IntentBuilder(activity)
                .setType("text/plain")
                .setStream(uri)
                .startChooser();
    }

    /**
     * Called only from the EventLogger thread and shares the instance lock with reading and
     * sharing.
     */
    private synchronized void synchronizedWrite(String log)
    {
        mFileUtils.appendLine(mFilePath,log);
    }

    /**
     * Needs init with export enabled first, since mFileUtils and mFilePath are set only there. It
     * holds the same lock as synchronizedWrite, so no half-appended line is read. An unparsable
     * line, including the single "" an empty file splits into, is skipped.
     */
    public synchronized String getEventsFromLogFile(String agent, String eventName)
    {
        Log.d(TAG, "getEventsFromLogFile:agent=" + agent + " eventName=" + eventName);
        String logContent = mFileUtils.getStringFromFile(mFilePath);
        // String.split drops trailing empty strings, so a final newline adds no empty line.
        String [] lines = logContent.split("\n");
        JSONArray events = new JSONArray();
        JSONObject resObj = new JSONObject();
        try
        {
            for (String line : lines)
            {
                JSONObject jsonObject;
                try
                {
                    jsonObject = new JSONObject(line);
                }
                catch (JSONException e)
                {
                    Log.d(TAG, "getEventsFromLogFile: skipped line: " + e.getMessage());
                    continue;
                }
                // optString returns an empty string for a missing key instead of throwing, and a
                // null agent or eventName argument never matches, since equals(null) is false.
                String lineAgent = jsonObject.optString("agent");
                String lineEventName = jsonObject.optString("eventName");
                if(lineAgent.equals(agent) && lineEventName.equals(eventName))
                {
                    Log.d(TAG, "getEventsFromLogFile: " + jsonObject);
                    events.put(jsonObject);
                }
            }
            // The result is {"events":[...]}, keeping file order, with an empty array when nothing
            // matches.
            resObj.put("events",events);
        }
        catch (JSONException e)
        {
            Log.d(TAG, "getEventsFromLogFile: " + e.getMessage());
        }

        return resObj.toString();
    }

    public void init(TTPServiceManager.ServiceMap services)
    {
        Log.d(TAG, "init");
        TTPConfiguration ttpConfiguration = services.getService(TTPConfiguration.class);
        JSONObject additionalConfig = ttpConfiguration.getConfiguration("additionalConfig");
        // Export is off unless the configuration sets it, and while off writeEvent does nothing.
        mIsEnabled = additionalConfig.optBoolean("exportLogEvent",false);
        if(mIsEnabled)
        {
            // The button is added by default once export is on, and is left out only when
            // addExportLogsButton is false.
            boolean addExportLogButton = additionalConfig.optBoolean("addExportLogsButton", true);
            Log.d(TAG, "init - exportLogEvent true" + ", addExportLogsButtonFlag=" + addExportLogButton);

            TTPAppInfo appInfo = services.getService(TTPAppInfo.class);
            // With a cache directory C the log is C/ttp/analytics/ttp-analytics-events.log.
            mFilePath = appInfo.getCacheDir() + "/ttp/analytics/" + TTP_EVENTS_LOG_FILE;

            mAppId = appInfo.getAppId();

            mFileUtils = new TTPFileUtils();
            // The parent directory is created here so that appends from the logger thread have
            // somewhere to write.
            mFileUtils.makeDir(new File(mFilePath).getParent());
            // Locale.US keeps the timestamp format the same on every device, with milliseconds and
            // a numeric zone offset such as +0200.
            mDateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ").withLocale(Locale.US);

            // mIsEnabled is already true while the queue is being created, which is why writeEvent
            // checks mQueue for null and drops events arriving before this assignment.
            mQueue = new LinkedBlockingQueue<>();
            new Thread(new EventLogger()).start();

            if(addExportLogButton)
                addExportLogButton(appInfo.getActivity());
        }
    }

    /**
     * An inner class, so the thread reaches the enclosing instance's queue and write lock.
     */
    private class EventLogger implements Runnable
    {
        @Override
        public void run()
        {
            try
            {
                while (true)
                {
                    // take blocks while the queue is empty, so the thread idles without polling.
                    String log = mQueue.take();
                    if (log != null)
                    {
                        Log.d(TAG, "eventLogger: " + log);
                        synchronizedWrite(log);
                    }
                    else
                    {
                        return;
                    }
                }
            }
            catch (InterruptedException e)
            {
                // An interrupt while waiting ends the thread.
                e.printStackTrace();
            }
        }
    }

    /**
     * Wraps the map in a JSONObject and hands it to the JSONObject overload, so both paths write
     * the same line format.
     */
    public void writeEvent(String eventName, String agent, Map<String, Object> map)
    {
        writeEvent(eventName, agent, new JSONObject(map));
    }

    public void writeEvent(String eventName, String agent, JSONObject eventParams)
    {
        if(mIsEnabled)
        {
            try
            {
                // The time is taken when the event is reported, not when the line reaches the
                // file, so queue delay never shifts it.
                String timeStamp = new DateTime().toString(mDateFormatter);

                JSONObject object = new JSONObject();
                object.put("timeStamp", timeStamp );
                object.put("agent",agent);
                object.put("eventName",eventName);
                // Android's JSONObject.put drops the key when the value is null, so null params
                // leave eventParams out of the line.
                object.put("eventParams",eventParams);

                String newEvent = object.toString();
                Log.d(TAG, "writeEvent: " + newEvent);
                if(mQueue != null)
                    mQueue.put(newEvent);
            }
            catch (InterruptedException | JSONException e)
            {
                // A failure is only logged, and that event is lost.
                Log.d(TAG, "writeEvent: " + e.getMessage());
            }
        }
    }
}
