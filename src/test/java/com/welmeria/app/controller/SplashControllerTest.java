/*
 * Robolectric test that sends message codes to a SplashController and counts, through a callback
 * activity, how often the main screen is started. It checks that four flags, even sent twice and
 * mixed with an unknown code, start nothing, and that one further FROM_QR message starts the main
 * screen exactly once.
 */
package com.welmeria.app.controller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashControllerTest {

    /**
     * Activity built only to be the controller's callback; started counts startMainActivity calls,
     * so the test can tell no start from one start from several.
     */
    public static class CallbackActivity extends Activity implements SplashController.SplashCallback {
        int started;

        @Override
        public void startMainActivity() {
            started++;
        }
    }

    @Test
    public void startsMainOnlyOnceEveryFlagHasArrived() {
        CallbackActivity activity = Robolectric.buildActivity(CallbackActivity.class).get();
        SplashController controller = new SplashController(activity);
        // After these four flags have all arrived, the first assertion still expects no start, so
        // FROM_QR, sent last, is what completes the set.
        int[] flags = {SplashController.STATE_MIN_TIME_ELAPSED, SplashController.GCM_REGISTERED,
                SplashController.PLAY_SERVICES_READY, SplashController.API_RECEIVED};
        for (int flag : flags) {
            controller.sendEmptyMessage(flag);
            // a repeated or unknown message leaves the state as it was
            controller.sendEmptyMessage(flag);
            controller.sendEmptyMessage(0x7);
        }
        // The messages wait on the main looper, so idling it delivers every queued one before
        // started is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.started);

        controller.sendEmptyMessage(SplashController.FROM_QR);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.started);
    }
}
