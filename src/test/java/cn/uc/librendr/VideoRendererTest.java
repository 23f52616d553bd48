/*
 * Checks playback through VideoRenderer. A recorded file reports prepared, one progress per frame
 * and then completion. Playback also works with no listener. Progress still queued when the end
 * comes is dropped. A clip captured for preview plays, and an unreadable file is reported. Frames
 * are driven by hand instead of by the view's GL thread, so each test controls exactly when the
 * main thread runs.
 */
package cn.uc.librendr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Looper;

import cn.uc.librendr.lib.jni.RenderEventListener;
import cn.uc.librendr.lib.jni.VideoRenderer;
import cn.uc.librendr.lib.screencap.MagicScreenCapturer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoRendererTest {

    private final List<String> events = new ArrayList<>();
    private Activity activity;
    private GLSurfaceView view;

    private final RenderEventListener listener = new RenderEventListener() {
        @Override public void onPrepared() { events.add("prepared"); }
        @Override public void onCompletion() { events.add("completion"); }
        @Override public void onProgressUpdate(int currentTime, int totalTime) { events.add(currentTime + "/" + totalTime); }
        @Override public void onError(Throwable exception) { events.add("error"); }
    };

    @Before
    public void setUp() throws Exception {
        // The engine must be loaded before any renderer is built.
        Host.loadEngine();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new GLSurfaceView(activity);
        activity.setContentView(view);
    }

    /** Drives the renderer as the view's GL thread would, letting the main thread run between frames. */
    private void play(VideoRenderer renderer, int frames) {
        // The renderer is set on the view first. Then onSurfaceCreated and onDrawFrame are called
        // directly with null GL arguments.
        view.setRenderer(renderer);
        renderer.onSurfaceCreated(null, null);
        for (int i = 0; i < frames; i++) {
            renderer.onDrawFrame(null);
            // Idling after each frame delivers the callbacks that frame posted, one frame at a
            // time.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void playsARecordedFileToTheEnd() throws Exception {
        File file = File.createTempFile("recording", ".mp4");
        // Key=value lines describe 3 frames at 10 fps, 300 ms in all.
        Files.write(file.toPath(), "resolution=540x960\nframes=3\nfps=10\nduration_ms=300\n".getBytes());
        // Four draws for three frames. Each frame lasts 1000 / 10 = 100 ms, so the first three
        // report 0, 100 and 200 of 300, and the fourth reaches the end and reports completion.
        play(new VideoRenderer(view, file.getPath(), false, listener), 4);
        assertEquals(Arrays.asList("prepared", "0/300", "100/300", "200/300", "completion"), events);
    }

    @Test
    public void playsToTheEndWithoutAListener() throws Exception {
        File file = File.createTempFile("recording", ".mp4");
        Files.write(file.toPath(), "frames=1\nfps=10\n".getBytes());
        // A null listener must not stop playback; the test passes if the two draws throw nothing.
        play(new VideoRenderer(view, file.getPath(), false, null), 2);
    }

    @Test
    public void progressQueuedBeforeTheEndIsDropped() throws Exception {
        File file = File.createTempFile("recording", ".mp4");
        Files.write(file.toPath(), "frames=2\nfps=25\n".getBytes());
        VideoRenderer renderer = new VideoRenderer(view, file.getPath(), false, listener);
        view.setRenderer(renderer);
        renderer.onSurfaceCreated(null, null);
        // Three draws with no idling in between queue their progress behind each other. Once
        // completion is posted, the queued progress is not delivered, so only prepared and
        // completion remain.
        for (int i = 0; i < 3; i++) renderer.onDrawFrame(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("prepared", "completion"), events);
    }

    @Test
    public void playsAClipCapturedForPreview() throws Exception {
        Host.allowVirtualDisplayWithoutCallback();
        Host.Preview preview = new Host.Preview();
        MagicScreenCapturer capturer = new MagicScreenCapturer.Builder().forPreviewing(activity).captureFrameListener(preview).build();
        // Unlike RecordTest, no resource URL is set before start; the engine was loaded in setUp.
        capturer.start();
        Host.grantAll(activity, () -> !preview.isEmpty());
        capturer.captureClip();
        // The renderer takes the preview's frame holder instead of a path. One draw gives
        // prepared, then completion, with no progress entry.
        play(new VideoRenderer(view, preview.clip, listener), 1);
        assertEquals(Arrays.asList("prepared", "completion"), events);
    }

    @Test
    public void reportsAFileThatCannotBeRead() {
        // No frame is drawn, so the error comes before any drawing, and prepared is never
        // reported.
        play(new VideoRenderer(view, "/no/such/recording.mp4", false, listener), 0);
        assertEquals(Arrays.asList("error"), events);
    }
}
