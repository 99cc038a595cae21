/*
 * Static device checks: whether an asset path can be opened, and whether a connected active
 * network exists.
 */
package com.privotec.ttplugins.ttpcore.common;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.InputStream;

public class TTPUtils {

    public static boolean fileExistsInAssets(String path, AssetManager assetManager) {
        // The stream is only opened and then closed by try-with-resources; an IOException, such as
        // for a missing path, gives false.
        try (InputStream ignored = assetManager.open(path)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, for example after TestGame.setOffline, and that counts as
        // offline.
        return networkInfo != null && networkInfo.isConnected();
    }
}
