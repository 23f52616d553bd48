/*
 * Checks the consent flow for screen capture. A cancelled consent screen reports "denied" to the
 * permission listener and one error to the recording listener. A second request shows the screen
 * again. After a grant, another capturer in the same process is told "granted" without any screen
 * being shown. Host.answerNextScreen plays the user throughout.
 */
package cn.uc.librendr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;

import cn.uc.librendr.lib.screencap.MagicScreenCapturer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ConsentTest {

    /**
     * Collects the permission listener's answers in the order they arrive, so one list comparison
     * checks both outcome and order.
     */
    private final List<String> answers = new CopyOnWriteArrayList<>();

    private final MagicScreenCapturer.RequestPermissionListener listener = new MagicScreenCapturer.RequestPermissionListener() {
        @Override public void onPermissionGranted() { answers.add("granted"); }
        @Override public void onPermissionDenied() { answers.add("denied"); }
        @Override public void onError(String errorMsg) { answers.add("error " + errorMsg); }
    };

    @Test
    public void consentIsAskedUntilGrantedThenReused() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        Host.Events recording = new Host.Events();
        MagicScreenCapturer capturer = new MagicScreenCapturer.Builder()
                .forRecording(game, "/sdcard/clip.mp4").recordScreenListener(recording).build();

        capturer.preRequestScreenCapturingPermission(listener);
        // The consent screen is cancelled here, so the first request ends as "denied".
        Host.answerNextScreen(game, PackageManager.PERMISSION_GRANTED, false);
        capturer.preRequestScreenCapturingPermission(listener);
        Host.answerNextScreen(game, PackageManager.PERMISSION_GRANTED, true);
        // await runs the main looper until both answers are in, since they are delivered after the
        // screens' results are handled.
        Host.await(() -> answers.size() == 2);
        assertEquals(Arrays.asList("denied", "granted"), answers);
        // The recording listener hears of the denial as a single error, even though the capturer
        // is never started.
        assertEquals(Arrays.asList("error Permission denied"), recording);

        // Another capturer in the same process gets the stored consent without a screen.
        new MagicScreenCapturer.Builder().forRecording(game, "/sdcard/next.mp4").build()
                .preRequestScreenCapturingPermission(listener);
        assertEquals(Arrays.asList("denied", "granted", "granted"), answers);
        // No new screen was started for the second capturer, and the first one never began
        // recording.
        assertNull(shadowOf(game).peekNextStartedActivity());
        assertFalse(capturer.isStarted());
    }
}
