/*
 * Plays the device's and the server's part for the Robolectric tests. serve starts a local HTTP
 * server for the engine archive. answerNextScreen and grantAll act as the user on the screens the
 * SDK starts from the game's activity. await runs the main looper until a condition holds while
 * the SDK's background threads go on. Events and Preview record listener callbacks as strings in
 * arrival order, so a test can compare everything with one list. loadEngine must finish before any
 * code that needs the native engine.
 */
package cn.uc.librendr;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.compat.Compatibility;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;

import cn.uc.librendr.activity.TictacRequestPermissionsActivity;
import cn.uc.librendr.lib.a.EglContextHolder;
import cn.uc.librendr.lib.jni.RawFrameProviderHolder;
import cn.uc.librendr.lib.screencap.Effect;
import cn.uc.librendr.lib.screencap.InMemoryCaptureFrameListener;
import cn.uc.librendr.lib.screencap.MagicScreenCapturer;
import cn.uc.librendr.lib.screencap.RecordScreenListener;
import cn.uc.librendr.lib.util.ResourceLoader;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host's part under Robolectric: an HTTP server on this machine for the engine's archive, the
 * user's answers to the permission and consent screens, and waiting for the SDK's threads.
 */
public final class Host {

    /** The archive that the build zips from stubs/. */
    public static final File ENGINE = new File("target/librendr-engine.zip");

    /** Serves body at /archive on 127.0.0.1 with a port picked now; any other path answers 404. */
    public static String serve(byte[] body) throws Exception {
        // Port 0 lets the OS pick a free port, so every call gets its own server. A backlog of 0
        // takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only the exact path /archive matches. ResourceLoaderTest swaps "archive" for
            // "missing" in the URL to get a 404.
            boolean found = exchange.getRequestURI().getPath().equals("/archive");
            // A length of -1 tells HttpServer there is no body. A hit sends the exact length, so
            // the client can read to the end.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) exchange.getResponseBody().write(body);
            // Nothing keeps or stops the server, so it goes on serving for the rest of the run.
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/archive";
    }

    public static String serveEngine() throws Exception {
        // Reads the archive anew on each call, so each test gets a fresh server and URL for the
        // same bytes.
        return serve(Files.readAllBytes(ENGINE.toPath()));
    }

    /** Preloads the engine as a game does, and waits for it. */
    public static void loadEngine() throws Exception {
        // The download runs in the background; await then idles the main looper until
        // ResourceLoader reports the engine loaded, and fails after 10 s.
        MagicScreenCapturer.downloadSDKResourceAsync(RuntimeEnvironment.getApplication(), serveEngine());
        await(ResourceLoader::isLoaded);
    }

    /** What a recording reports, in order. */
    public static final class Events extends CopyOnWriteArrayList<String> implements RecordScreenListener {
        @Override public void onInit() { add("init"); }
        @Override public void onProgressUpdate(long progress) { }
        @Override public void onFinish(String outputPath) { add("finish " + outputPath); }
        @Override public void onError(String errorMsg) { add("error " + errorMsg); }
    }

    /** What a preview gets, in order; it keeps the last clip. */
    public static final class Preview extends CopyOnWriteArrayList<String> implements InMemoryCaptureFrameListener {
        /**
         * Kept so VideoRendererTest can play the last captured clip.
         */
        public RawFrameProviderHolder clip;

        @Override
        public boolean onInit(int width, int height, boolean addBgMusic, int sampleRate, int channels, int channelLayout, EglContextHolder glContext) {
            // Returns add()'s result, which is always true for this list, so init never reports
            // failure. An entry looks like "init 540x960 true 0 0 0".
            return add("init " + width + "x" + height + " " + addBgMusic + " " + sampleRate + " " + channels + " " + channelLayout);
        }
        @Override public void onCaptureFrame(int frameIndex, int totalFrames) { }
        @Override
        public void onCaptureClip(RawFrameProviderHolder holder, Effect[] effects) {
            clip = holder;
            add("clip " + Arrays.toString(effects));
        }
        @Override public void onError(String errorMsg) { add("error " + errorMsg); }
        @Override
        public void onFinish(FinishNotifier notifier) {
            add("finish");
            // Calls finish before returning, which lets PreviewTest check that the queue's thread
            // still ends when finish comes early.
            notifier.finish();
        }
        @Override public void onCancel() { add("cancel"); }
    }

    /**
     * Grants the permissions that start() asks for, then the consent unless one granted earlier
     * in this process is reused, and waits until started holds.
     */
    public static void grantAll(Activity game, Callable<Boolean> started) throws Exception {
        // Every grantAll starts by granting the first screen, whichever kind it is.
        answerNextScreen(game, PackageManager.PERMISSION_GRANTED, true);
        // After that, either the start condition already holds or a second screen has been
        // started.
        await(() -> started.call() || shadowOf(game).peekNextStartedActivity() != null);
        // A second screen is the consent screen and gets OK. When an earlier consent was reused,
        // started already holds and nothing more is answered.
        if (!started.call()) answerNextScreen(game, PackageManager.PERMISSION_GRANTED, true);
        await(started);
    }

    /** As a device does for an app that targets 28: no MediaProjection callback is required. */
    public static void allowVirtualDisplayWithoutCallback() {
        // Nothing is enabled, and the one change id, as it stands, goes in the disabled set.
        Compatibility.setOverrides(new Compatibility.ChangeConfig(new HashSet<>(), new HashSet<>(List.of(269849258L))));
    }

    /**
     * Opens the next screen that the SDK started from the game's activity, as the system would,
     * and answers it: the permission dialog with grantResult for each permission, the consent
     * screen with OK (and a projection token) or a cancel.
     */
    public static TictacRequestPermissionsActivity answerNextScreen(Activity game, int grantResult, boolean consent) throws Exception {
        // Waits until the SDK has started a screen from the game's activity.
        // getNextStartedActivity then removes that intent from the queue, so the next call sees
        // the next screen.
        await(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent intent = shadowOf(game).getNextStartedActivity();
        // Builds the screen from the very intent the SDK sent, so it carries the SDK's extras;
        // setup() drives it through its lifecycle to resumed.
        TictacRequestPermissionsActivity screen = Robolectric.buildActivity(TictacRequestPermissionsActivity.class, intent).setup().get();
        // The system's dialog, which the screen started.
        Intent dialog = shadowOf(screen).getNextStartedActivity();
        // A screen that carries extra_permissions is the permission screen, and every permission
        // gets the same result. Without that extra, the screen is the consent screen.
        String[] permissions = intent.getStringArrayExtra("extra_permissions");
        if (permissions != null) {
            int[] results = new int[permissions.length];
            Arrays.fill(results, grantResult);
            screen.onRequestPermissionsResult(1, permissions, results);
        } else {
            // OK returns a projection token. A cancel returns no data.
            shadowOf(screen).receiveResult(dialog, consent ? Activity.RESULT_OK : Activity.RESULT_CANCELED, consent ? projectionToken() : null);
        }
        return screen;
    }

    /** The consent screen's result: a binder for the projection service, which answers defaults. */
    private static Intent projectionToken() {
        // Every proxied method returns a default of false, 0 or null, except asBinder, which
        // returns this binder.
        Binder binder = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[] {IMediaProjection.class}, (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) return false;
                    if (type == int.class) return 0;
                    return method.getName().equals("asBinder") ? binder : null;
                });
        // Attaching the proxy under the interface's name makes queryLocalInterface on the binder
        // give back the proxy itself, so no remote call is ever made.
        binder.attachInterface(projection, IMediaProjection.class.getName());
        Bundle extras = new Bundle();
        // Stored under the extra name that MediaProjectionManager reads its binder from.
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
        return new Intent().putExtras(extras);
    }

    /** Runs the main looper until condition holds, while the SDK's own threads go on; 10 s at most. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // The looper is idled before each check, so callbacks posted to it run first. The limit is
        // checked after the condition, so a condition met on the last pass still succeeds. The 10
        // ms sleep gives background threads time between passes.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
