/*
 * Checks the rules that hold before the native engine is loaded. The builders refuse a .mov output
 * path and a preview with no frame listener. start() without a resource URL reports an error
 * instead of throwing. The native wrappers reject bad rates, counts and sizes with
 * IllegalArgumentException. FilterSetId.fromIndex throws IndexOutOfBoundsException outside 0 to
 * values().length - 1.
 */
package cn.uc.librendr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import cn.uc.librendr.lib.jni.FilterSetId;
import cn.uc.librendr.lib.jni.MediaMuxer;
import cn.uc.librendr.lib.jni.PcmBufferQueue;
import cn.uc.librendr.lib.jni.SLAudioRecorder;
import cn.uc.librendr.lib.jni.TextureFrameQueue;
import cn.uc.librendr.lib.screencap.MagicScreenCapturer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/** Rules checked before the engine is needed; nothing here loads it. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theBuildersRefuseAPathWithoutMp4AndAPreviewWithoutListener() {
        assertThrows(IllegalArgumentException.class, () -> new MagicScreenCapturer.Builder().forRecording(context, "/sdcard/clip.mov").build());
        assertThrows(IllegalArgumentException.class, () -> new MagicScreenCapturer.Builder().forPreviewing(context).build());
    }

    @Test
    public void startWithoutAResourceUrlReportsIt() {
        Host.Events events = new Host.Events();
        // No await precedes the assert, so the error is reported synchronously, within start().
        new MagicScreenCapturer.Builder().forRecording(context, "/sdcard/clip.mp4").recordScreenListener(events).build().start();
        assertEquals(Arrays.asList("error call setResourceUrl() first"), events);
    }

    @Test
    public void theNativeWrappersCheckTheirArgumentsFirst() {
        // Each of these throws before the engine is needed, so this test runs without loading it.
        assertThrows(IllegalArgumentException.class, () -> PcmBufferQueue.create(44100, 3, 441, 10));
        assertThrows(IllegalArgumentException.class, () -> SLAudioRecorder.create(context, 0, 10));
        assertThrows(IllegalArgumentException.class, () -> SLAudioRecorder.create(context, 2, 0));
        assertThrows(IllegalArgumentException.class, () -> TextureFrameQueue.create(540, 960, 25, -1));
        assertThrows(IllegalArgumentException.class, () -> TextureFrameQueue.create(540, 960, -1, 10));
        // An empty path for a clip source is refused.
        assertThrows(IllegalArgumentException.class, () -> new MediaMuxer.VideoClipSource("", new ArrayList<>()));
        assertThrows(IndexOutOfBoundsException.class, () -> FilterSetId.fromIndex(-1));
        assertThrows(IndexOutOfBoundsException.class, () -> FilterSetId.fromIndex(FilterSetId.values().length));
        // A valid index maps to its constant: 7 gives FILTER_BLUR_HORIZONTAL.
        assertEquals(FilterSetId.FILTER_BLUR_HORIZONTAL, FilterSetId.fromIndex(7));
    }
}
