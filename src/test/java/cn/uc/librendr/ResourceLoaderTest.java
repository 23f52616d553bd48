/*
 * Checks the engine download and resource install. A good archive loads. An archive without the
 * expected library, one whose entry points outside the target folder, one whose library cannot
 * load, and a 404 URL each report an error. Installing resources copies four assets into
 * librendr/res at full length and exposes three of them through getters.
 */
package cn.uc.librendr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.uc.librendr.lib.d.ResourceInstaller;
import cn.uc.librendr.lib.util.ResourceLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ResourceLoaderTest {

    /**
     * Holds callback outcomes; load() takes them off one at a time.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    /**
     * Starts one load, waits for its first outcome, and removes that outcome, so the next load in
     * the same test starts from an empty list. Progress is ignored.
     */
    private String load(String url) throws Exception {
        new ResourceLoader(RuntimeEnvironment.getApplication(), url).load(new ResourceLoader.LoadCallback() {
            @Override public void onLoaded() { events.add("loaded"); }
            @Override public void onProgress(float progress) { }
            @Override public void onError(String msg) { events.add("error"); }
        });
        Host.await(() -> !events.isEmpty());
        return events.remove(0);
    }

    /**
     * Builds an in-memory zip with one three-byte entry under the given name, so archive contents
     * can be tested without files on disk.
     */
    private static byte[] zip(String entry) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(new byte[] {1, 2, 3});
        }
        return bytes.toByteArray();
    }

    @Test
    public void downloadsUnzipsAndLoadsTheEngine() throws Exception {
        assertEquals("loaded", load(Host.serveEngine()));
        assertTrue(ResourceLoader.isLoaded());
    }

    @Test
    public void reportsAnArchiveOrUrlThatGivesNoEngine() throws Exception {
        assertEquals("error", load(Host.serve(zip("lib/libffmpeg.so"))));
        // An entry named ../outside.so must end in an error.
        assertEquals("error", load(Host.serve(zip("../outside.so"))));
        // A library with the right name but only three bytes of content still fails to load.
        assertEquals("error", load(Host.serve(zip("lib/librendr.so"))));
        // The server answers 404 for any path other than /archive.
        assertEquals("error", load(Host.serveEngine().replace("archive", "missing")));
    }

    @Test
    public void installsTheResourcesThatRecordingsUse() throws Exception {
        // Resources are installed after the engine is loaded, in the order a game follows.
        Host.loadEngine();
        Context context = RuntimeEnvironment.getApplication();
        ResourceInstaller installer = new ResourceInstaller(context);
        installer.installResources();
        File res = new File(context.getFilesDir(), "librendr/res");
        for (String name : new String[] {"video_watermark.gif", "bg_music.aac", "opening.mp4", "ending.mp4"}) {
            // Each installed file must be exactly as long as its asset under res/.
            assertEquals(context.getAssets().openFd("res/" + name).getLength(), new File(res, name).length());
        }
        assertEquals(new File(res, "opening.mp4"), installer.getOpeningFile());
        assertEquals(new File(res, "ending.mp4"), installer.getEndingFile());
        assertEquals(new File(res, "bg_music.aac"), installer.getBgMusicFile());
    }
}
