/*
 * Loads a native library and shows a long notice toast, both through static methods that need no
 * instance of the activity. ll posts the library load to the calling thread's Looper, so the load
 * runs on a later pass of that loop rather than inside the call. DoSmth builds the notice text
 * anew on each call and reports any exception from showing it instead of throwing it. The static
 * counters are plain ints with no locking, so they are only consistent when all callers use one
 * thread.
 */
package com.galtevik;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public final class NativeLoaderActivity extends Activity {
    /**
     * Starts at 0b110000, which is 48, and each nextMarker call raises it by one, so after two
     * calls it reads 50.
     */
    private static int markerIndex = 0b110000;
    /**
     * Grows by the notice's character count on every toast and is never reset, so it counts
     * characters built since class load.
     */
    private static int callCount = 0;

    /**
     * Must be called on a thread with a Looper, because the no-argument Handler binds to the
     * current thread's Looper and throws without one.
     */
    public static void ll() {
        // The delay (0 << 0) is 0 ms, yet the Runnable still waits until the Looper reaches it, so
        // ll returns before the library is loaded.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A missing or unloadable library raises UnsatisfiedLinkError inside the posted
                // Runnable, on the Looper thread, not in the caller of ll.
                System.loadLibrary("Obix");
            }
        }, (0 << 0));
    }

    public static void DoSmth(Context context) {
        try {
            // (1 << 1) | 1 is 2 | 1, which is 3.
            showToast(context, (1 << 1) | 1);
        } catch (Exception thr) {
            // Also catches the RuntimeException Toast.makeText throws on a thread without a
            // Looper, so DoSmth never propagates an exception.
            thr.printStackTrace();
        }
    }

    // Each helper returns a single character of the notice text and counts the call
    private static String lowerM() { callCount++; return "m"; }
    private static String lowerO() { callCount++; return "o"; }
    private static String lowerL() { callCount++; return "l"; }
    private static String pipe() { callCount++; return "|"; }
    private static String upperP() { callCount++; return "P"; }
    private static String lowerI() { callCount++; return "i"; }
    private static String lowerA() { callCount++; return "a"; }
    private static String lowerS() { callCount++; return "s"; }
    private static String upperO() { callCount++; return "O"; }
    private static String lowerB() { callCount++; return "b"; }
    private static String upperE() { callCount++; return "E"; }
    private static String lowerT() { callCount++; return "t"; }
    private static String lowerN() { callCount++; return "n"; }
    private static String lowerV() { callCount++; return "v"; }
    private static String lowerF() { callCount++; return "f"; }
    private static String upperA() { callCount++; return "A"; }
    private static String upperM() { callCount++; return "M"; }
    private static String dot() { callCount++; return "."; }
    private static String lowerX() { callCount++; return "x"; }
    private static String lowerE() { callCount++; return "e"; }
    private static String lowerU() { callCount++; return "u"; }
    private static String lowerC() { callCount++; return "c"; }
    private static String lowerY() { callCount++; return "y"; }
    private static String space() { callCount++; return " "; }
    private static String lowerD() { callCount++; return "d"; }
    private static String lowerP() { callCount++; return "p"; }

    /**
     * Always returns "M" whatever the index, so callers get a fixed string and the bump to
     * markerIndex is the only lasting effect.
     */
    private static String nextMarker() {
        markerIndex++;
        return Character.toString('M');
    }

    /**
     * Ignores context and discards the returned string, so its whole effect is one increment of
     * markerIndex.
     */
    private static void advanceMarker(Context context) {
        nextMarker();
    }

    /**
     * The text is assembled on every call, and each helper adds one to callCount, so one toast
     * raises callCount by its character count. Toast.makeText needs a thread with a Looper.
     */
    private static void showToast(Context context, int code) {
        // show() queues the toast with the system, so the call returns at once and the toast
        // outlives this method.
        Toast.makeText(
                context,
                upperM() + lowerO() + lowerD() + lowerI() + lowerF() + lowerI() + lowerE()
                        + lowerD() + space() + lowerB() + lowerY() + space() + upperO()
                        + lowerB() + lowerI() + lowerX() + space() + pipe() + space()
                        + upperE() + lowerX() + lowerC() + lowerL() + lowerU() + lowerS()
                        + lowerI() + lowerV() + lowerE() + lowerL() + lowerY() + space()
                        + upperO() + lowerN() + space() + lowerD() + lowerE() + lowerM()
                        + lowerO() + lowerS() + lowerI() + lowerT() + lowerE() + dot()
                        + lowerE() + lowerX() + lowerA() + lowerM() + lowerP() + lowerL() + lowerE(),
                Toast.LENGTH_LONG
        ).show();
    }
}
