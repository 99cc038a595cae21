/*
 * File helpers for a plain text log: making directories, appending UTF-8 lines and reading a whole
 * file back as text. Failures are logged and swallowed rather than thrown.
 */
package com.privotec.ttplugins.ttpcore.common;

import android.app.Activity;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public class TTPFileUtils {
    private static final String TAG = TTPFileUtils.class.getSimpleName();

    public static AssetManager getAssetManager(Activity activity) {
        return activity.getAssets();
    }

    public void makeDir(String path) {
        // mkdirs also creates any missing parents; its false result, for an existing directory or
        // a failure, is ignored.
        new File(path).mkdirs();
    }

    /**
     * Appends the line and a "\n" to the file, creating it when missing.
     */
    public void appendLine(String path, String line) {
        // The true flag opens in append mode, so earlier lines stay; the writer is closed by
        // try-with-resources even when the write fails.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(path, true), StandardCharsets.UTF_8)) {
            writer.write(line + "\n");
        } catch (IOException e) {
            // On failure the line is lost; callers get no signal.
            Log.d(TAG, "appendLine: " + e.getMessage());
        }
    }

    /**
     * @return the file's text, or "" when it cannot be read
     */
    public String getStringFromFile(String path) {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at end of file, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // Decoded as UTF-8, the same encoding appendLine writes.
            return out.toString("UTF-8");
        } catch (IOException e) {
            Log.d(TAG, "getStringFromFile: " + e.getMessage());
            return "";
        }
    }
}
