/*
 * Walks through a full recording as a game would. It builds a recorder with audio, high quality, a
 * 10-second clip length and overlays, points it at the archive URL and starts it. Host answers the
 * permission and consent screens. The game then captures two clips, finishes and prints the
 * resulting file. The listener sets two fields that the test waits on, so the steps keep the order
 * the SDK needs: clips only after onInit, and printing only after onFinish.
 */
package cn.uc.librendr.example;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;

import cn.uc.librendr.Host;
import cn.uc.librendr.lib.screencap.MagicScreenCapturer;
import cn.uc.librendr.lib.screencap.RecordScreenListener;
import cn.uc.librendr.lib.screencap.VideoQuality;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * A game records the screen to an MP4, through the SDK's public calls. Host (beside it) plays
 * the device's and the server's part: it serves the engine's archive and answers the permission
 * and consent screens. Run it with: mvn -B test -Dtest=RecordScreenExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
public class RecordScreenExample {

    /**
     * Set from onInit; captureClip is called only once this is true.
     */
    private boolean initialized;
    /**
     * Set from onFinish; it stays null until onFinish has run.
     */
    private String outputPath;

    @Test
    public void recordTheScreen() throws Exception {
        String archiveUrl = Host.serveEngine();
        Host.allowVirtualDisplayWithoutCallback();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();

        // The game's part.
        File output = new File(Files.createTempDirectory("librendr").toFile(), "clip.mp4");
        MagicScreenCapturer capturer = new MagicScreenCapturer.Builder()
                .forRecording(game, output.getPath())
                .recordAudio(true)
                .videoQuality(VideoQuality.HIGH)
                .clipDurationSecs(10)
                .overlays("avatar.png", "avatar_frame.png", "flag.png", "badge.png", "Player One")
                .recordScreenListener(new RecordScreenListener() {
                    @Override public void onInit() { System.out.println("onInit"); initialized = true; }
                    @Override public void onProgressUpdate(long progress) { System.out.println("onProgressUpdate " + progress); }
                    @Override public void onFinish(String path) { System.out.println("onFinish " + path); outputPath = path; }
                    @Override public void onError(String errorMsg) { System.out.println("onError " + errorMsg); }
                })
                .build();
        capturer.setResourceUrl(archiveUrl);
        capturer.start();

        // The device's part: the user grants the permissions and the screen capture.
        Host.answerNextScreen(game, PackageManager.PERMISSION_GRANTED, true);
        Host.answerNextScreen(game, PackageManager.PERMISSION_GRANTED, true);
        // Capturing before onInit would be too early, so the test waits here.
        Host.await(() -> initialized);

        capturer.captureClip();
        capturer.captureClip(1);
        capturer.finish();
        // The delayed clip and the finish wait on the device's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // await then keeps idling until onFinish has set the path.
        Host.await(() -> outputPath != null);

        System.out.println("--- " + outputPath);
        // Printed as text, this shows the lines written for this recording.
        System.out.print(new String(Files.readAllBytes(new File(outputPath).toPath())));
    }
}
