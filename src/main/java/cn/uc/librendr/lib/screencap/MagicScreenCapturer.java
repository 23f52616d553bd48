/*
 * Captures the screen through a MediaProjection virtual display that feeds a native texture frame
 * queue, with an optional native audio recorder, and reports frames, clips and lifecycle events to
 * an InMemoryCaptureFrameListener. start() first makes sure native resources are loaded, calling
 * itself again once loading completes. It then requests runtime permissions, then the projection,
 * and finally runs initCapture on a new thread. captureClip() schedules clip delivery on the frame
 * queue so each clip ends no earlier than the previous one, and finish() waits past the last
 * scheduled clip before tearing down. The builders produce either a non-seekable instance wired to
 * a ScreenRecorder or a seekable preview instance that uses the caller's listener.
 */
package cn.uc.librendr.lib.screencap;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import cn.uc.librendr.lib.jni.LibrendrEnvironment;
import cn.uc.librendr.lib.jni.RawFrameProviderHolder;
import cn.uc.librendr.lib.jni.SLAudioRecorder;
import cn.uc.librendr.lib.jni.TextureFrameQueue;
import cn.uc.librendr.lib.log.Logger;
import cn.uc.librendr.lib.c.ProjectionHelper;
import cn.uc.librendr.lib.e.ScreenCapLogger;
import cn.uc.librendr.lib.util.DeviceUtils;
import cn.uc.librendr.lib.util.ResourceLoader;

import java.lang.ref.WeakReference;

/**
 * 魔法屏幕录制器
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public final class MagicScreenCapturer {

    /**
     * Held weakly, so the capturer does not keep the Context alive; each entry point that needs it
     * checks for null first.
     */
    private WeakReference<Context> contextRef;

    /**
     * Reused by requestProjection while non-null; release() stops and clears it, so any capture
     * after a release must ask the user again.
     */
    private MediaProjection mediaProjection;

    /**
     * Receives init, frame, clip, finish and cancel events; notifyFinish sets it to null, so no
     * callbacks follow a finish.
     */
    private InMemoryCaptureFrameListener captureFrameListener;

    /**
     * Created in initCapture at the output size; it supplies the display surface, the GL context
     * given to onInit, and the thread that post and postDelayed run on.
     */
    private TextureFrameQueue frameQueue;

    /**
     * Non-null only between initCapture and release(); the public control methods treat it as the
     * sign that capture is running.
     */
    private VirtualDisplay virtualDisplay;

    /**
     * Created only when RECORD_AUDIO was granted; while it is null, every audio value sent to the
     * listener is 0 and clips carry a 0 audio handle.
     */
    private SLAudioRecorder audioRecorder;

    /**
     * Length of the rolling buffer in seconds, capped at 15 by setClipDurationSecs; captureClip
     * also uses it as the upper bound on its delay.
     */
    private int clipDurationSecs;

    /**
     * Chosen from the heap limit in the constructor; DEVICE_RESOLUTION makes initCapture use the
     * screen's own size.
     */
    private VideoResolution resolution;

    /**
     * Stays 0 until initCapture fills it from defaultFrameRate().
     */
    private int frameRate;

    /**
     * Decides whether start() requests RECORD_AUDIO, is passed negated to onInit, and when true
     * stops clips from getting the default AMAZING effect.
     */
    private boolean recordAudio;

    /**
     * Wall-clock time at which the latest scheduled clip is delivered; later clips are pushed past
     * it, and finish() waits until it has passed.
     */
    private long clipEndMillis;

    /**
     * Set by finish() and cleared in release(); while it is true, captureClip, pause and resume do
     * nothing and a second finish() is refused.
     */
    private boolean finishing;

    /**
     * Static, so a URL set by downloadSDKResourceAsync or by any instance is shared by all
     * capturers.
     */
    private static String resourceUrl;

    /**
     * Non-null only while a load started by start() is running.
     */
    private ResourceLoader resourceLoader;

    /**
     * Only ever set to true, in the permission callback; release() does not clear it.
     */
    private boolean audioPermissionGranted;

    /**
     * Set by the first captureClip. It limits the AMAZING effect to the first clip of a silent
     * capture, and finish() becomes cancel() while it is false.
     */
    private boolean clipRequested;

    /**
     * Passed to RawFrameProviderHolder.create for each clip: true for preview builds and false for
     * recording builds.
     */
    private boolean seekable;

    /**
     * Overlay inputs sent to LibrendrEnvironment.setMobileLegendsOverlays after onInit; only
     * ForRecordingBuilder sets them.
     */
    private String avatarPath;
    private String avatarFramePath;
    private String nationalFlagPath;
    private String badgePath;
    private String userNickname;

    /**
     * Set once the display and audio exist, before onInit runs; cleared by release().
     */
    private boolean started;

    // 会话式的权限请求
    private ProjectionHelper.PermissionCallback permissionRequest;
    /**
     * Each field is non-null only while its request is outstanding; start() returns early while
     * either is set, so only one permission or projection dialog runs at a time.
     */
    private ProjectionHelper.ProjectionCallback projectionRequest;

    /**
     * Resolution is fixed here from the heap limit, while the frame rate is left at 0 and resolved
     * later in initCapture.
     */
    private MagicScreenCapturer(Context context, boolean seekable) {
        contextRef = new WeakReference<>(context);
        this.seekable = seekable;
        this.resolution = defaultResolution();
    }

    /** 预请求录屏权限 */
    public void preRequestScreenCapturingPermission(final RequestPermissionListener listener) {
        // 不支持的CPU
        if (!DeviceUtils.isArmCpu()) {
            // An unsupported CPU is reported only through the listener, and no projection is
            // requested.
            if (listener != null) listener.onError("CPU ABI not supported: " + Build.CPU_ABI);
            return;
        }

        final Context context = contextRef.get();
        // Unlike start(), a collected Context here throws instead of being logged.
        if (context == null) throw new IllegalStateException("context is null");
        // startCapture is false, so this only obtains or reuses the projection, letting a later
        // start() skip the projection dialog; if one is already held, the listener is told it was
        // granted at once.
        requestProjection(context, false, listener);
    }

    /** 启动屏幕录制 */
    public void start() {
        // 不支持的CPU
        if (!DeviceUtils.isArmCpu()) {
            // Non-ARM devices fail at once through the listener, and no state changes.
            if (captureFrameListener != null) {
                captureFrameListener.onError("CPU ABI not supported: " + Build.CPU_ABI);
            }
            return;
        }

        // 资源未加载时先下载并加载，完成后再次调用 start()
        final Context context = contextRef.get();
        if (context == null) {
            Logger.error("context is null, ignored");
            return;
        }
        if (!ResourceLoader.isLoaded()) {
            // With no URL there is nothing to download, so the call fails instead of waiting.
            if (resourceUrl == null) {
                if (captureFrameListener != null) captureFrameListener.onError("call setResourceUrl() first");
                Logger.error("Resource URL not set, call setResourceUrl() first");
                return;
            }

            resourceLoader = new ResourceLoader(context, resourceUrl);
            resourceLoader.load(new ResourceLoader.LoadCallback() {
                @Override
                public void onProgress(float progress) {
                    // progress is a fraction, so for example 0.42 is logged as 42%.
                    Logger.info("loading library... %d%%", (int)(progress * 100));
                }

                @Override
                public void onLoaded() {
                    // The re-entered start() checks ResourceLoader.isLoaded() again, so it goes on
                    // to the permission step only if loading left that true.
                    resourceLoader = null;
                    // 资源加载完成后重新调用 start()
                    start();
                }

                @Override
                public void onError(String errorMsg) {
                    ScreenCapLogger.getInstance(context).log("cap_lib_failed1", errorMsg);
                    resourceLoader = null;
                    if (captureFrameListener != null) {
                        captureFrameListener.onError(errorMsg);
                    }
                }
            });

            // The real start happens in onLoaded, so this call ends here.
            return;
        }

        ScreenCapLogger.getInstance(context).log("cap_attempt", null);

        // A listener is required, because every result of the capture reaches the caller only
        // through it.
        if (captureFrameListener == null) {
            Logger.error("InMemoryCaptureFrameListener cannot be null");
            return;
        }

        if (virtualDisplay != null) {
            Logger.info("screen capturer already started, start() ignored");
            return;
        }

        // Stops a second dialog from opening while a permission or projection request is pending.
        if (permissionRequest != null || projectionRequest != null) {
            Logger.info("requesting permissions, please wait...");
            return;
        }

        // 需要用到的权限
        String[] permissions;
        // WRITE_EXTERNAL_STORAGE is always requested; RECORD_AUDIO is added only when recordAudio
        // is set.
        if (recordAudio) {
            permissions = new String[] {
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        } else {
            permissions = new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        }

        // 请求权限
        permissionRequest = new ProjectionHelper.PermissionCallback() {
            @Override
            public void onPermissionsResult(String[] permissions, int[] grantResults) {
                // 查看存储卡权限是否打开
                boolean writeExternalStorageGranted = true;
                // The parameter permissions shadows the outer array. A denied storage result ends
                // the scan, and audioPermissionGranted can only change from false to true here.
                for (int i = 0; i < grantResults.length; ++i) {
                    if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i])) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            writeExternalStorageGranted = false;
                            break;
                        }
                    } else if (Manifest.permission.RECORD_AUDIO.equals(permissions[i])) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            audioPermissionGranted = true;
                        }
                    }
                }

                // 已经有存储卡权限，开始激活录屏
                if (writeExternalStorageGranted) {
                    // Second phase: with startCapture true, a granted projection leads straight to
                    // startCaptureThread; no listener is passed, so failures reach the caller
                    // through captureFrameListener.
                    requestProjection(context, true, null);
                } else if (captureFrameListener != null) {
                    captureFrameListener.onError("Permission denied");
                }

                // 没有录音权限就没声音
                if (!audioPermissionGranted) {
                    Logger.warn("RECORD_AUDIO permission NOT granted!");
                }

                // Cleared last, after the projection request may already be pending, so the guard
                // in start() stays closed the whole time.
                permissionRequest = null;
            }
        };

        ProjectionHelper.requestPermissions(context, permissions, permissionRequest);
    }

    /**
     * Obtains the MediaProjection, reusing one already held; with startCapture true it starts the
     * capture thread once a projection exists. Cancellation and errors notify both listeners and
     * call release(), which also stops any projection held.
     */
    private void requestProjection(final Context context,
                                   final boolean startCapture,
                                   final RequestPermissionListener listener) {

        // 已获得投射权限
        if (mediaProjection != null) {
            if (startCapture) {
                startCaptureThread(context);
            }
            if (listener != null) listener.onPermissionGranted();
            return;
        }

        projectionRequest = new ProjectionHelper.ProjectionCallback() {
            @Override
            public void onReady(MediaProjection projection) {
                // Cleared first, so a start() called from a listener callback is not blocked by
                // the pending-request guard.
                projectionRequest = null;

                mediaProjection = projection;
                if (listener != null) listener.onPermissionGranted();
                if (startCapture) startCaptureThread(context);
            }

            @Override
            public void onCancelled() {
                projectionRequest = null;

                if (listener != null) listener.onPermissionDenied();
                Logger.warn("Permission request denied.");
                if (captureFrameListener != null) captureFrameListener.onError("Permission denied");
                release();
            }

            @Override
            public void onError(String errorMsg) {
                projectionRequest = null;

                if (listener != null) listener.onError(errorMsg);
                if (captureFrameListener != null) captureFrameListener.onError(errorMsg);
                release();
            }
        };

        ProjectionHelper.requestScreenCapture(context, projectionRequest);
    }

    /**
     * Runs initCapture on a new thread; an exception is logged and, only when a listener exists,
     * reported as "onInit failed" and followed by release().
     */
    private void startCaptureThread(final Context context) {
        // 开启录屏线程
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    initCapture(context);
                } catch (Exception ex) {
                    Logger.error("capturing failed: %s", ex);
                    if (captureFrameListener != null) {
                        captureFrameListener.onError("onInit failed");
                        release();
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Runs on the capture thread: it sizes the output, creates the frame queue and the mirroring
     * virtual display, starts audio if permitted, then gives the stream parameters to onInit.
     */
    private void initCapture(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();

        WindowManager windowManager
                = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        // Real metrics include system bars, so this is the full physical screen size in the
        // current orientation.
        windowManager.getDefaultDisplay().getRealMetrics(metrics);

        int deviceWidth = metrics.widthPixels;
        int deviceHeight = metrics.heightPixels;
        int screenDensity = metrics.densityDpi;

        // Resolved only on first init, so a frame rate set before this is kept.
        if (frameRate == 0) frameRate = defaultFrameRate();

        // Preset sizes are landscape, so they are swapped for a portrait screen; DEVICE_RESOLUTION
        // already matches the screen and is never swapped. Example: RES_540P on a 1080x2340 screen
        // gives an output of 540x960.
        boolean isPortrait = (deviceWidth < deviceHeight)
                && (resolution != VideoResolution.DEVICE_RESOLUTION);
        int baseWidth = (resolution == VideoResolution.DEVICE_RESOLUTION)?
                deviceWidth : resolution.getWidth();
        int baseHeight = (resolution == VideoResolution.DEVICE_RESOLUTION)?
                deviceHeight : resolution.getHeight();


        int width = isPortrait? baseHeight : baseWidth;
        int height = isPortrait? baseWidth : baseHeight;

        // The queue is created at the output size, while its input surface is prepared at the
        // device size for the display to draw into.
        frameQueue = createFrameQueue(width, height);

        // AUTO_MIRROR makes the virtual display show the default display's content.
        int virtualDisplayFlags = DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR;
        virtualDisplay = mediaProjection.createVirtualDisplay("MagicScreenCapturer",
                deviceWidth,
                deviceHeight,
                screenDensity,
                virtualDisplayFlags,
                frameQueue.prepareSurface(deviceWidth, deviceHeight),
                null,
                null);

        Point size = new Point();
        virtualDisplay.getDisplay().getRealSize(size);

        if (audioPermissionGranted) {
            // Created with the same clip duration as the frame queue and started at once, only
            // when RECORD_AUDIO was granted.
            audioRecorder = SLAudioRecorder.create(context, 2, clipDurationSecs);
            audioRecorder.record();
            Logger.info("MagicScreenCapturer will start recording audio");
        }

        // Set before onInit, so it is true even if onInit then fails; release() clears it again.
        started = true;

        if (captureFrameListener != null) {
            // The third argument is true when audio was not requested. Rate, channel count and
            // layout are 0 when there is no recorder, which also happens when audio was requested
            // but permission was refused.
            boolean success =
                    captureFrameListener.onInit(width,
                            height,
                            !recordAudio,
                            audioRecorder != null? audioRecorder.getSampleRate() : 0,
                            audioRecorder != null? audioRecorder.getChannelCount() : 0,
                            audioRecorder != null? audioRecorder.getChannelLayout() : 0,
                            frameQueue.getGLContext());

            if (!success) {
                captureFrameListener.onError("onInit failed");
                release();
            }
            // The overlay scale is relative to the 540p width: RES_480P gives 854/960 ≈ 0.89 and
            // RES_432P gives 768/960 = 0.8.
            LibrendrEnvironment.setMobileLegendsOverlays(
                    (float)resolution.getWidth() / VideoResolution.RES_540P.getWidth(),
                    avatarPath,
                    avatarFramePath,
                    nationalFlagPath,
                    badgePath,
                    userNickname
            );
        }
    }

    /**
     * The queue's size, frame rate and clip duration set what it buffers; each update is forwarded
     * as onCaptureFrame.
     */
    private TextureFrameQueue createFrameQueue(final int width, final int height) {
        TextureFrameQueue queue = TextureFrameQueue.create(width, height, frameRate, clipDurationSecs);
        if (captureFrameListener != null) {
            queue.setOnUpdateFrameListener(new TextureFrameQueue.OnUpdateFrameListener() {
                @Override
                public void onUpdateFrame(int frames, int bufferLength) {
                    // Checked again on each update, because notifyFinish sets the listener to null
                    // while the queue may still report frames.
                    if (captureFrameListener != null) {
                        captureFrameListener.onCaptureFrame(frames, bufferLength);
                    }
                }
            });
        }

        return queue;
    }

    /**
     * Wraps the native frame queue handle, and the audio buffer queue handle or 0, into a provider
     * for the listener. It runs on the frame queue's thread when delayed, or on the caller's
     * thread otherwise.
     */
    private void deliverClip(final Effect[] effects) {
        if (captureFrameListener != null) {
            RawFrameProviderHolder frameProviderHolder
                    = RawFrameProviderHolder.create(frameQueue.getNativeHandle(),
                    audioRecorder != null? audioRecorder.getBufferQueue().getNativeHandle() : 0,
                    seekable);
            captureFrameListener.onCaptureClip(frameProviderHolder, effects);
        }
    }

    public void setResourceUrl(String resourceUrl) {
        // Writes the static field, so it affects every instance.
        MagicScreenCapturer.resourceUrl = resourceUrl;
    }

    /** @return 录屏是否已启动 */
    public boolean isStarted() {
        return started;
    }

    /** 捕获从当前时间倒推0~clipDurationSecs这个时间段的数据 */
    public void captureClip() {
        captureClip(0);
    }

    /** 捕获从特定时间倒推0~clipDurationSecs这个时间段的数据
        @param delaySecs 延迟多少秒 */
    public void captureClip(int delaySecs) {
        if (virtualDisplay == null || finishing) {
            Logger.error("state is incorrect: %s, %b", virtualDisplay, finishing);
            return;
        }

        if (delaySecs < 0) delaySecs = 0;
        // The product is computed in int before widening. Example: delaySecs 20 with a 15 s clip
        // gives 15000 ms.
        long delayMillis = ((delaySecs > clipDurationSecs)? clipDurationSecs : delaySecs) * 1000;
        // If an earlier clip is still pending, this one waits past it. Example: a previous clip
        // due in 3000 ms plus delaySecs 2 gives 5000 ms.
        long waitingMillis = clipEndMillis - System.currentTimeMillis();
        if (waitingMillis > 0) {
            delayMillis += waitingMillis;
        }
        // effects is null when audio is recorded or a clip was already requested, so only the
        // first clip of a silent capture gets AMAZING.
        final Effect[] effects = (recordAudio || clipRequested)?
                null : new Effect[] { Effect.AMAZING };
        clipRequested = true;

        Logger.info("MagicScreenCapturer will capture a clip after %d milliseconds", delayMillis);
        if (delayMillis > 0) {
            // Only moves forward, keeping it at the latest pending delivery.
            clipEndMillis = Math.max(clipEndMillis, System.currentTimeMillis() + delayMillis);
            frameQueue.postDelayed(new Runnable() {
                @Override
                public void run() {
                    deliverClip(effects);
                }
            }, delayMillis);
        } else {
            // With no delay, the clip is delivered at once on the caller's thread.
            deliverClip(effects);
        }
    }

    /** 完成录屏过程 */
    public void finish() {
        // If no clip was ever requested, finishing is treated as cancelling.
        if (!clipRequested) {
            cancel();
            return;
        }

        if (virtualDisplay == null || finishing) {
            Logger.error("not initialized");
            return;
        }

        Logger.info("MagicScreenCapturer will finish");
        finishing = true;

        if (captureFrameListener != null) {
            long millis =  System.currentTimeMillis();
            if ((clipEndMillis <= millis)) finishCapture();
            else {
                // A 100 ms margin past the last clip time; for example, a clip due in 4000 ms
                // means finishCapture is posted with a 4100 ms delay.
                long delayMillis = (clipEndMillis - millis) + 100;
                frameQueue.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finishCapture();
                    }
                }, delayMillis);
            }
        } else {
            // finishing is already true, so pause() returns at once and only release() has an
            // effect here.
            pause();
            release();
        }
    }

    private void finishCapture() {
        // pause() does nothing while finishing, so capture is paused here directly.
        if (audioRecorder != null) {
            audioRecorder.pause();
        }
        // Surface detach and queue pause happen before the listener is told to finish; release()
        // then tears everything down.
        pauseCapture();
        notifyFinish();
        release();
    }

    /**
     * Calls onFinish, then drops the listener so no further frame or clip callbacks reach it.
     */
    private void notifyFinish() {
        // A task posted to frameQueue waits on lock until the listener calls
        // FinishNotifier.finish(), which marks it done and notifies it; a finish() that comes
        // before the wait is not waited for.
        final Object lock = new Object();
        final boolean[] done = new boolean[1];
        // This task blocks the queue thread until the listener signals, which holds back anything
        // posted to the queue after it.
        frameQueue.post(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (lock) {
                        if (!done[0]) lock.wait();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        captureFrameListener.onFinish(new InMemoryCaptureFrameListener.FinishNotifier() {
            @Override
            public void finish() {
                synchronized (lock) {
                    done[0] = true;
                    lock.notify();
                }
            }
        });
        captureFrameListener = null;
    }

    /** 取消本次屏幕捕捉 */
    public void cancel() {
        if (virtualDisplay == null) {
            Logger.error("not initialized");
        } else {
           pause();
            if (captureFrameListener != null) {
                captureFrameListener.onCancel();
            }
            release();
            Logger.info("MagicScreenCapturer cancelled");
        }
    }

    /** 暂停录屏数据捕获 */
    public void pause() {
        // Ignored before capture starts or while finishing, so finish() alone controls pausing
        // once it has begun.
        if (virtualDisplay == null || finishing) {
            return;
        }

        if (audioRecorder != null) {
            audioRecorder.pause();
        }

        pauseCapture();
        Logger.info("MagicScreenCapturer paused");
    }

    /** 恢复录屏数据捕获 */
    public void resume() {
        // Ignored before start and while finishing; audio resumes before the display surface is
        // attached again.
        if (virtualDisplay == null || finishing) {
            return;
        }

        if (audioRecorder != null) {
            audioRecorder.recordAndResume();
        }
        resumeCapture();
        Logger.info("MagicScreenCapturer resumed");
    }

    /**
     * The display gets the queue's surface back before the queue resumes, the reverse order of
     * pauseCapture.
     */
    private void resumeCapture() {
        if (virtualDisplay != null && frameQueue != null) {
            virtualDisplay.setSurface(frameQueue.getSurface());
        }

        if (frameQueue != null) {
            frameQueue.resume();
        }
    }

    private void pauseCapture() {
        if (virtualDisplay != null) {
            virtualDisplay.setSurface(null);
        }

        if (frameQueue != null) {
            frameQueue.pause();
        }
    }

    /**
     * Each resource is checked, released and set to null, so a second call only resets the flags
     * and logs. clipRequested, clipEndMillis and the listener are kept.
     */
    private void release() {
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }

        if (virtualDisplay != null) {
            // The surface is detached before the display and then the queue are released.
            virtualDisplay.setSurface(null);
            virtualDisplay.release();
            virtualDisplay = null;
        }

        if (frameQueue != null) {
            frameQueue.release();
            frameQueue = null;
        }

        if (audioRecorder != null) {
            audioRecorder.release();
            audioRecorder = null;
        }
        finishing = false;
        started = false;

        Logger.info("MagicScreenCapturer finished");
    }

    /**
     * Read by start() to choose the permissions and by initCapture and captureClip; unlike
     * setClipDurationSecs, it is not refused while running.
     */
    public void setRecordAudio(boolean recordAudio) {
        this.recordAudio = recordAudio;
    }

    public void setClipDurationSecs(int clipDurationSecs) {
        // Ignored once running, because the frame queue and recorder were already sized with the
        // old value.
        if (virtualDisplay != null) {
            Logger.warn("MagicScreenCapturer already started, clipDurationSecs(%d) ignored",
                    clipDurationSecs);
            return;
        }

        // 片段时长最多15秒
        if (clipDurationSecs > 15) {
            Logger.warn("clipDurationSecs %d too large, max allowed clip duration is %d",
                    clipDurationSecs, 15);
            // Only the upper bound is enforced; for example, 20 becomes 15, while zero or negative
            // values pass unchanged.
            clipDurationSecs = 15;
        }
        this.clipDurationSecs = clipDurationSecs;
    }

    public void setCaptureFrameListener(InMemoryCaptureFrameListener captureFrameListener) {
        // Every use reads this field, so replacing it while running redirects later callbacks.
        this.captureFrameListener = captureFrameListener;
    }

    private VideoResolution defaultResolution() {
        long[] heap = DeviceUtils.getJavaHeapInfo();
        // Thresholds on the second value of getJavaHeapInfo(): 128 MiB or less gives RES_432P, up
        // to 192 MiB gives RES_480P, and more gives RES_540P.
        return (heap[1] <= 128 * 1024 * 1024)? VideoResolution.RES_432P
                : (heap[1] <= 192 * 1024 * 1024)? VideoResolution.RES_480P
                : VideoResolution.RES_540P;
    }

    private int defaultFrameRate() {
        long[] heap = DeviceUtils.getJavaHeapInfo();
        // Uses the same thresholds as defaultResolution: 10, 15 or 25 frames per second.
        return (heap[1] <= 128 * 1024 * 1024)? 10
                : (heap[1] <= 192 * 1024 * 1024)? 15
                : 25;
    }

    public static void downloadSDKResourceAsync(final Context context, String resourceUrl) {
        // Does nothing on non-ARM devices; otherwise it stores the URL statically and loads with
        // no callback, so a later start() can find the resources already loaded.
        if (!DeviceUtils.isArmCpu()) return;

        Logger.info("will download resource asynchronously: %s", resourceUrl);

        MagicScreenCapturer.resourceUrl = resourceUrl;
        new ResourceLoader(context, resourceUrl).load(null);
    }

    /**
     * Results of preRequestScreenCapturingPermission; onPermissionDenied means the projection
     * dialog was cancelled.
     */
    public interface RequestPermissionListener {

        void onPermissionGranted();

        void onPermissionDenied();

        void onError(String errorMsg);

    }

    /** 用于构造{@link cn.uc.librendr.lib.screencap.MagicScreenCapturer}对象 */
    public static class Builder {

        /**
         * Each call returns a new, independent builder.
         */
        public ForRecordingBuilder forRecording(Context context, String outputPath) {
            return new ForRecordingBuilder(context, outputPath);
        }

        public ForPreviewingBuilder forPreviewing(Context context) {
            return new ForPreviewingBuilder(context);
        }

    }

    /**
     * Builds a non-seekable capturer whose listener is a ScreenRecorder writing to the output
     * file; defaults are MEDIUM quality, 15 s clips and no audio.
     */
    public static class ForRecordingBuilder {

        private WeakReference<Context> contextRef;

        private String outputFile;

        private boolean audioEnabled;

        private VideoQuality quality = VideoQuality.MEDIUM;

        private int clipDurationSecs = 15;

        private RecordScreenListener listener;

        private String avatarPath;
        private String avatarFramePath;
        private String nationalFlagPath;
        private String badgePath;
        private String userNickname;

        private ForRecordingBuilder(Context context, String outputFile) {
            this.contextRef = new WeakReference<Context>(context);
            this.outputFile = outputFile;
        }

        public ForRecordingBuilder recordAudio(boolean enabled) {
            this.audioEnabled = enabled;
            return this;
        }

        public ForRecordingBuilder videoQuality(VideoQuality quality) {
            this.quality = quality;
            return this;
        }

        public ForRecordingBuilder recordScreenListener(RecordScreenListener listener) {
            this.listener = listener;
            return this;
        }

        public ForRecordingBuilder clipDurationSecs(int seconds) {
            this.clipDurationSecs = seconds;
            return this;
        }

        public ForRecordingBuilder overlays(String avatarPath, String avatarFramePath, String nationalFlagPath, String badgePath, String userNickname) {
            this.avatarPath = avatarPath;
            this.avatarFramePath = avatarFramePath;
            this.nationalFlagPath = nationalFlagPath;
            this.badgePath = badgePath;
            this.userNickname = userNickname;
            return this;
        }

        public MagicScreenCapturer build() {
            Context context = contextRef.get();
            if (context == null) throw new IllegalArgumentException("context cannot be null");
            // The check is case-sensitive, so a path ending in ".MP4" is rejected.
            if (outputFile == null || !outputFile.endsWith(".mp4")) {
                throw new IllegalArgumentException("outputFile must end with .mp4");
            }

            ScreenRecorder recorder = new ScreenRecorder(context, outputFile);

            if (listener != null) recorder.setListener(listener);

            recorder.setQuality(quality);

            MagicScreenCapturer capturer = new MagicScreenCapturer(context, false);
            // Goes through the setter, so a value above 15 is capped.
            capturer.setClipDurationSecs(clipDurationSecs);
            capturer.setRecordAudio(audioEnabled);
            capturer.setCaptureFrameListener(recorder);
            capturer.avatarPath = this.avatarPath;
            capturer.avatarFramePath = this.avatarFramePath;
            capturer.nationalFlagPath = this.nationalFlagPath;
            capturer.badgePath = this.badgePath;
            capturer.userNickname = this.userNickname;

            return capturer;
        }
    }

    /**
     * Builds a seekable capturer that sends everything to the caller's listener; it has no
     * quality, output file or overlay settings.
     */
    public static class ForPreviewingBuilder {

        private WeakReference<Context> contextRef;

        private boolean audioEnabled;

        private int clipDurationSecs = 15;

        private InMemoryCaptureFrameListener captureFrameListener;

        private ForPreviewingBuilder(Context context) {
            this.contextRef = new WeakReference<Context>(context);
        }

        public ForPreviewingBuilder recordAudio(boolean enabled) {
            this.audioEnabled = enabled;
            return this;
        }

        public ForPreviewingBuilder clipDurationSecs(int seconds) {
            this.clipDurationSecs = seconds;
            return this;
        }

        public ForPreviewingBuilder captureFrameListener(InMemoryCaptureFrameListener listener) {
            this.captureFrameListener = listener;
            return this;
        }

        public MagicScreenCapturer build() {
            Context context = contextRef.get();
            if (context == null) throw new IllegalArgumentException("context cannot be null");
            // A listener is required here because, unlike the recording build, nothing else
            // receives the frames.
            if (captureFrameListener == null) {
                throw new IllegalArgumentException("captureFrameListenercannot cannot be null");
            }

            MagicScreenCapturer capturer = new MagicScreenCapturer(context, true);
            capturer.setClipDurationSecs(clipDurationSecs);
            capturer.setRecordAudio(audioEnabled);
            capturer.setCaptureFrameListener(captureFrameListener);

            return capturer;
        }

    }

}
