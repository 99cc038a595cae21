package com.privotec.ttplugins.ttpcore.common;

import android.app.Activity;

/**
 * The host app's Activity and what the plug-in reads from it.
 */
public class TTPAppInfo {
    private final Activity mActivity;

    public TTPAppInfo(Activity activity) {
        mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }

    /**
     * The package name serves as the app id.
     */
    public String getAppId() {
        return mActivity.getPackageName();
    }

    /**
     * The path of the Activity's cache directory, as text.
     */
    public String getCacheDir() {
        return mActivity.getCacheDir().getPath();
    }
}
