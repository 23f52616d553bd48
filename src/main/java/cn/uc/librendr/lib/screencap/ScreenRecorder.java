/*
 * Receives capture callbacks and drives a native MediaMuxer that encodes the captured clips into a
 * video file at outputPath, passing progress and results to a RecordScreenListener on the main
 * thread. onInit must come first: it stores the audio format, builds and starts the muxer through
 * startMuxer, and reports success or failure. Each onCaptureClip then appends the opening clip
 * once, followed by the raw frames with their filters. onFinish appends the ending clip and asks
 * the muxer to finish; the muxer's own callbacks later call release, which frees the muxer and
 * signals the stored FinishNotifier.
 */
package cn.uc.librendr.lib.screencap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.uc.librendr.lib.a.EglContextHolder;
import cn.uc.librendr.lib.log.Logger;
import cn.uc.librendr.lib.d.ResourceInstaller;
import cn.uc.librendr.lib.e.ScreenCapLogger;
import cn.uc.librendr.lib.jni.FilterSetId;
import cn.uc.librendr.lib.jni.MediaMuxer;
import cn.uc.librendr.lib.jni.RawFrameProviderHolder;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

final class ScreenRecorder implements InMemoryCaptureFrameListener {

    /**
     * Created in startMuxer and supplies the background music, opening and ending files, so
     * onCaptureClip and addEndingClip depend on startMuxer having run.
     */
    private ResourceInstaller recordingFiles;
    /**
     * Held weakly so the recorder does not keep the context alive; startMuxer gives up and returns
     * null once it has been collected.
     */
    private WeakReference<Context> contextRef;
    private MediaMuxer muxer;
    private RecordScreenListener listener;

    private String outputPath;
    private Handler handler;
    private VideoQuality quality = VideoQuality.MEDIUM;
    /**
     * Stored by onFinish and signalled in release, after the muxer has reported finish, error or
     * cancel.
     */
    private FinishNotifier finishNotifier;

    /**
     * True from the first accepted onFinish until release; it blocks a second muxer.finish() and
     * stops onCancel from cancelling a file that is being finalized.
     */
    private boolean finishing;
    private boolean hasAudio;
    /**
     * The audio format from onInit is kept so the opening clip, when it is the audio source, is
     * added with the same sample rate, channels and layout.
     */
    private int sampleRate;
    private int channels;
    private int channelLayout;

    // add opening clip only once
    private boolean clipAdded;

    ScreenRecorder(Context context, String outputPath) {
        // Bound to the main looper, so every listener callback posted through it runs on the main
        // thread, whichever thread the muxer reports on.
        handler = new Handler(Looper.getMainLooper());
        this.outputPath = outputPath;
        contextRef = new WeakReference<Context>(context);
    }

    public void setQuality(VideoQuality quality) {
        this.quality = quality;
    }

    public void setListener(RecordScreenListener listener) {
        this.listener = listener;
    }

    /**
     * The null check means a repeated call does not release the muxer twice, but the notifier is
     * signalled on every call. Clearing finishing lets a later onFinish be accepted again.
     */
    private void release() {
        Logger.debug("will release: %s, %s", muxer, finishNotifier);
        if (muxer != null) {
            muxer.release();
            muxer = null;
        }

        if (finishNotifier != null) {
            finishNotifier.finish();
        }

        finishing = false;
    }

    /**
     * Builds, configures and starts the muxer. It returns null if the context is gone or any step
     * throws; in the second case release has already run, so the muxer field is null as well.
     */
    private MediaMuxer startMuxer(final int width, final int height,
                                  boolean addBgMusic, final boolean hasAudio, long eglContext) {
        final Context context = contextRef.get();
        if (context == null) {
            return null;
        }
        // Kept for onCaptureClip, which uses it to decide whether the opening clip supplies the
        // audio.
        this.hasAudio = hasAudio;

        try {
            recordingFiles = new ResourceInstaller(context);
            recordingFiles.installResources();

            muxer = MediaMuxer.create(outputPath, true, eglContext);

            muxer.setOutputResolution(width, height);
            muxer.setEncodeMethod(MediaMuxer.EncodeMethod.VERY_FAST);
            muxer.setQuantizer(quality.getQmin(), quality.getQmax());
            // Background music is set only when the capture has no audio of its own, so only one
            // audio source is configured here; a missing music file leaves the video without
            // audio.
            if (!hasAudio && addBgMusic) {
                File bgMusicFile = recordingFiles.getBgMusicFile();
                if (null != bgMusicFile) {
                    muxer.setAudioSource(bgMusicFile.getAbsolutePath(), true);
                }
            }

            muxer.setMuxingProgressUpdateListener(new MediaMuxer.MuxingProgressUpdateListener() {

                // Last progress value the muxer reported; it is sent to ScreenCapLogger when
                // encoding succeeds.
                private long lastProgress;

                @Override
                public void onProgressUpdate(final long progress, long clipDuration) {
                    lastProgress = progress;
                    if (listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onProgressUpdate(progress);
                            }
                        });
                    }
                }

                @Override
                public void onFinish() {
                    Logger.debug("onFinish called");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onFinish(outputPath);
                            }
                            // release runs after the listener has the output path, so the
                            // FinishNotifier is signalled only once the listener has heard the
                            // result.
                            release();
                            Logger.info("Done encoding file: %s", outputPath);
                            ScreenCapLogger.getInstance(context).logSuccess(lastProgress);
                        }
                    });
                }

                @Override
                public void onError() {
                    Logger.debug("onError called");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onError("Failed to write to video file");
                            }
                            release();
                        }
                    });
                    // Logged straight away on the calling thread, while the listener call and
                    // release wait for the main thread.
                    ScreenCapLogger.getInstance(context).logFailed();
                }

                @Override
                public void onCancelled() {
                    Logger.debug("onCancelled called");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onError("Screen capturer was cancelled");
                            }
                            release();
                        }
                    });
                }
            });

            // The progress listener is attached before init and start, so callbacks raised from
            // there on have a receiver.
            muxer.init();
            muxer.start();
            ScreenCapLogger.getInstance(context).logStart(this.hasAudio, quality.ordinal(), width, height);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure during setup releases whatever was built and returns null; onInit then
            // sees a null muxer and reports the error.
            release();
            return null;
        }
        return muxer;
    }

    /**
     * Adds a whole file as one clip source holding a single clip description. A caller passes
     * useAsAudioSource false with zero format values, as addEndingClip does, or true with the
     * captured audio format.
     */
    private void addClip(File clipFile, boolean useAsAudioSource, int sampleRate, int channels, int channelLayout) {
        List<MediaMuxer.VideoClipDesc> descList = new ArrayList<MediaMuxer.VideoClipDesc>();
        descList.add(new MediaMuxer.VideoClipDesc(0L, 0L, null, false));
        MediaMuxer.VideoClipSource clipSource = new MediaMuxer.VideoClipSource(clipFile.getAbsolutePath(), descList);
        muxer.addVideoClipSource(clipSource, useAsAudioSource, sampleRate, channels, channelLayout);
    }

    private void addEndingClip() {
        File ending = recordingFiles.getEndingFile();
        // Only an existing regular file is appended, so a missing ending file simply leaves the
        // video without one.
        if (null != ending && ending.isFile()) {
            addClip(ending, false, 0, 0, 0);
        }
    }

// interface InMemoryCaptureFrameListener

    @Override
    public boolean onInit(int width, int height, boolean addBgMusic,
                          int sampleRate, int channels, int channelLayout, EglContextHolder glContext) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.channelLayout = channelLayout;
        // A positive sample rate marks the capture as having audio: 44100 gives hasAudio true and
        // turns off background music, while 0 gives false.
        startMuxer(width, height, addBgMusic, sampleRate > 0, glContext.getHandle());

        // The listener hears the outcome later on the main thread, but the return value tells the
        // caller at once whether a muxer exists to take clips.
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (muxer == null) {
                        listener.onError("failed to create MediaMuxer");
                    } else {
                        listener.onInit();
                    }
                }
            });
        }

        return muxer != null;
    }

    @Override
    public void onCaptureFrame(int frameIndex, int totalFrames) {
        // nothing to do here
    }

    @Override
    public void onCaptureClip(RawFrameProviderHolder frameProviderHolder, Effect[] effects) {
        if (muxer != null) {
            // The opening clip goes in before the first captured clip so it plays first; clipAdded
            // is set even if the file is missing, so the lookup is not repeated.
            if (!clipAdded) {
                clipAdded = true;
                File openingFile = recordingFiles.getOpeningFile();
                if (openingFile != null && openingFile.isFile()) {
                    addClip(openingFile, hasAudio, sampleRate, channels, channelLayout);
                }
            }
            // Each effect id is mapped through FilterSetId.fromIndex; a null array becomes an
            // empty filter array, never null.
            int len = effects == null ? 0 : effects.length;
            FilterSetId[] filters = new FilterSetId[len];
            if (effects != null) {
                for (int i = 0; i < len; i++) {
                    filters[i] = FilterSetId.fromIndex(effects[i].getId());
                }
            }
            muxer.addClipWithRawFrameProviderHolder(frameProviderHolder, filters);
        }
        // The holder is released on every path, including when no muxer exists and the frames are
        // dropped.
        frameProviderHolder.release();
    }

    @Override
    public void onError(String msg) {
        // Unlike the muxer callbacks, the listener is called here directly on the calling thread,
        // not posted to the main thread.
        if (listener != null) {
            listener.onError(msg);
        }
        release();
        Logger.error("failed to encode file: %s, with error message: %s", outputPath, msg);
    }

    @Override
    public void onFinish(FinishNotifier finishNotifier) {
        // The notifier is stored even when finishing is skipped, so it is signalled by whichever
        // release comes next.
        this.finishNotifier = finishNotifier;
        if (muxer != null && !finishing) {
            finishing = true;
            // The ending clip is appended before finish so it becomes the last part of the video.
            addEndingClip();
            muxer.finish();
        }
    }

    @Override
    public void onCancel() {
        // Once finishing has begun, cancel is ignored. Otherwise the muxer's onCancelled callback
        // later reports the error and calls release.
        if (muxer != null && !finishing) {
            muxer.cancel();
        }
    }
}
