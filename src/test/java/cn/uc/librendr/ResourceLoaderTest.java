package cn.uc.librendr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.uc.librendr.lib.util.ResourceLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ResourceLoaderTest {

    private final List<String> events = new CopyOnWriteArrayList<>();

    private String load(String url) throws Exception {
        new ResourceLoader(RuntimeEnvironment.getApplication(), url).load(new ResourceLoader.LoadCallback() {
            @Override public void onLoaded() { events.add("loaded"); }
            @Override public void onProgress(float progress) { }
            @Override public void onError(String msg) { events.add("error"); }
        });
        Host.await(() -> !events.isEmpty());
        return events.remove(0);
    }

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
        assertEquals("error", load(Host.serve(zip("../outside.so"))));
        assertEquals("error", load(Host.serve(zip("lib/librendr.so"))));
        assertEquals("error", load(Host.serveEngine().replace("archive", "missing")));
    }
}
