/*
 * Robolectric tests of NativeLoaderActivity's two static calls. DoSmth must show a long toast with
 * non-empty text and not throw on a null Activity. ll must post work to the main looper rather
 * than run it at once.
 */
package com.galtevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Toast;

import com.privotec.ttplugins.TestGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NativeLoaderActivityTest {

    @Test
    public void doSmthShowsALongNoticeAndSwallowsFailures() {
        NativeLoaderActivity.DoSmth(TestGame.activity());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        assertFalse(ShadowToast.getTextOfLatestToast().isEmpty());

        // No assertion follows; the test fails only if this call throws.
        NativeLoaderActivity.DoSmth(null);
    }

    @Test
    public void llLoadsTheLibraryOnALaterPassOfTheLooper() {
        NativeLoaderActivity.ll();
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
        // Runs the posted work, so a failure in it fails the test here.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
