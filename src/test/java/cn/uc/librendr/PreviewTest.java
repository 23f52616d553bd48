/*
 * Checks previewing into memory on the default screen. It checks which clips get the effect, the
 * format onInit receives with and without audio, the callback order for finish and cancel, and
 * that a frame queue that cannot initialise throws. start() builds a preview capturer, serves the
 * engine and grants every screen until the listener has heard init.
 */
package cn.uc.librendr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Activity;

import cn.uc.librendr.lib.jni.TextureFrameQueue;
import cn.uc.librendr.lib.screencap.MagicScreenCapturer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** On the default 320x470 portrait screen. */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {

    private final Host.Preview preview = new Host.Preview();
    private Activity game;

    @Before
    public void setUp() throws Exception {
        Host.allowVirtualDisplayWithoutCallback();
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private MagicScreenCapturer start(boolean audio) throws Exception {
        MagicScreenCapturer capturer = new MagicScreenCapturer.Builder().forPreviewing(game)
                .recordAudio(audio).captureFrameListener(preview).build();
        capturer.setResourceUrl(Host.serveEngine());
        capturer.start();
        // The preview list stays empty until onInit, so its first entry shows that capture is
        // running.
        Host.grantAll(game, () -> !preview.isEmpty());
        return capturer;
    }

    @Test
    public void onlyTheFirstClipWithoutAudioGetsTheEffect() throws Exception {
        MagicScreenCapturer capturer = start(false);
        capturer.captureClip();
        capturer.captureClip();
        capturer.finish();
        // The screen is 320x470, yet init reports 540x960. Without audio, addBgMusic is true and
        // all three audio format fields are 0. Only the first clip carries AMAZING; the second
        // carries null.
        assertEquals(Arrays.asList("init 540x960 true 0 0 0", "clip [AMAZING]", "clip null", "finish"), preview);
        // The listener called finish() before the queue's thread waited for it; the thread still ends.
        Host.await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("TextureFrameQueue-")));
    }

    @Test
    public void aFrameQueueThatCannotInitThrows() throws Exception {
        Host.loadEngine();
        // Unlike the argument checks in RulesTest, this one needs the engine loaded. A 0x0 queue
        // must throw a RuntimeException.
        assertThrows(RuntimeException.class, () -> TextureFrameQueue.create(0, 0, 25, 1));
    }

    @Test
    public void withAudioTheClipGetsNoEffectAndInitGetsTheRecordersFormat() throws Exception {
        MagicScreenCapturer capturer = start(true);
        capturer.pause();
        capturer.resume();
        capturer.captureClip();
        capturer.cancel();
        // With audio, onInit gets false for addBgMusic and the recorder's format of 44100, 2 and
        // 3. pause and resume add no entries, the clip has no effect, and cancel takes the place
        // of finish.
        assertEquals(Arrays.asList("init 540x960 false 44100 2 3", "clip null", "cancel"), preview);
    }
}
