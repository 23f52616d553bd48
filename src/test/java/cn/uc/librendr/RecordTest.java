/*
 * Checks recording to an MP4 on a 1080x2340 screen. It covers the callbacks a recording reports
 * and the lines written into the output for resolution, quality, audio, watermark, overlays and
 * the clip list. It also covers the paths that end in an error. Each test gets a fresh server URL
 * and a temp output file. start() builds a low-quality recorder with the five overlays and starts
 * it, leaving the screens to each test.
 */
package cn.uc.librendr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;

import cn.uc.librendr.lib.screencap.MagicScreenCapturer;
import cn.uc.librendr.lib.screencap.VideoQuality;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** On a 1080x2340 portrait screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
public class RecordTest {

    private final Host.Events events = new Host.Events();
    private Activity game;
    private String url;
    private File output;

    @Before
    public void setUp() throws Exception {
        Host.allowVirtualDisplayWithoutCallback();
        url = Host.serveEngine();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // A fresh temp directory for each test, so output.exists() only ever sees this test's
        // file.
        output = new File(Files.createTempDirectory("librendr").toFile(), "clip.mp4");
    }

    private MagicScreenCapturer start() {
        MagicScreenCapturer capturer = new MagicScreenCapturer.Builder().forRecording(game, output.getPath())
                .videoQuality(VideoQuality.LOW)
                .overlays("avatar.png", "frame.png", "flag.png", "badge.png", "Player One")
                .recordScreenListener(events).build();
        capturer.setResourceUrl(url);
        capturer.start();
        return capturer;
    }

    @Test
    public void recordsTheClipsWithTheirExtrasIntoTheFile() throws Exception {
        MagicScreenCapturer capturer = start();
        // grantAll answers the permission and consent screens, then waits for onInit.
        Host.grantAll(game, () -> events.contains("init"));
        assertTrue(capturer.isStarted());
        capturer.pause();
        capturer.resume();
        capturer.captureClip();
        capturer.finish();
        // Two events mean that both init and finish have arrived.
        Host.await(() -> events.size() == 2);
        assertEquals(Arrays.asList("init", "finish " + output.getPath()), events);

        // The output is read back as text, and it must hold each expected line followed by a
        // newline.
        String file = new String(Files.readAllBytes(output.toPath()));
        // Resources live under the app's files dir in librendr/res, so the expected paths are
        // built from there.
        String res = new File(game.getFilesDir(), "librendr/res").getPath();
        // Although the screen is 1080x2340, the file must say 540x960. The clip list must run: the
        // opening file, one captured clip (frames 0, fps 25, audio 0, filters 1), then the ending
        // file.
        for (String line : new String[] {"resolution=540x960", "quantizer=28-51",
                "audio_source=" + res + "/bg_music.aac", "apply_audio=1",
                "watermark=2 " + res + "/video_watermark.gif",
                "avatar=avatar.png", "badge=badge.png", "nickname=Player One",
                "clip=file " + res + "/opening.mp4\nclip=frames 0 fps 25 audio 0 filters 1\nclip=file " + res + "/ending.mp4"}) {
            assertTrue(line, file.contains(line + "\n"));
        }
    }

    @Test
    public void aDeniedStoragePermissionAsksNoConsent() throws Exception {
        MagicScreenCapturer capturer = start();
        // Denying the storage permission ends the flow: no consent screen follows, nothing starts,
        // and a single error is reported.
        Host.answerNextScreen(game, PackageManager.PERMISSION_DENIED, true);
        assertNull(shadowOf(game).peekNextStartedActivity());
        assertFalse(capturer.isStarted());
        assertEquals(Arrays.asList("error Permission denied"), events);
    }

    @Test
    public void anOutputThatCannotBeWrittenReportsTheMuxerAndNoInit() throws Exception {
        // A folder that does not exist makes muxer creation fail.
        output = new File("/no/such/folder/clip.mp4");
        start();
        // grantAll waits for the muxer error instead of init. "onInit failed" follows, and init
        // must never appear.
        Host.grantAll(game, () -> events.contains("error failed to create MediaMuxer"));
        Host.await(() -> events.contains("error onInit failed"));
        assertFalse(events.contains("init"));
    }

    @Test
    public void cancelOrFinishWithoutAClipReportsCancelled() throws Exception {
        MagicScreenCapturer cancelled = start();
        Host.grantAll(game, () -> events.contains("init"));
        // Cancelling after init reports a cancellation error, not a finish.
        cancelled.cancel();
        MagicScreenCapturer finished = start();
        // The second capturer goes through the screens again; three events mean its init has
        // arrived.
        Host.grantAll(game, () -> events.size() == 3);
        // Finishing before any clip was captured reports the same cancellation error.
        finished.finish();
        Host.await(() -> events.size() == 4);
        assertEquals(Arrays.asList("init", "error Screen capturer was cancelled", "init",
                "error Screen capturer was cancelled"), events);
        // Neither path may leave an output file behind.
        assertFalse(output.exists());
    }
}
