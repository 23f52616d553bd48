/*
 * Callbacks that a preview caller implements to receive captured clips in memory rather than in a
 * file.
 */
package cn.uc.librendr.lib.screencap;

import cn.uc.librendr.lib.a.EglContextHolder;
import cn.uc.librendr.lib.jni.RawFrameProviderHolder;

/**
 * 内存中捕获片段的回调，ScreenRecorder或预览的调用方实现
 */
public interface InMemoryCaptureFrameListener {

    /**
     * 通知MagicScreenCapturer调用方已处理完毕
     */
    interface FinishNotifier {
        void finish();
    }

    boolean onInit(int width, int height, boolean addBgMusic, int sampleRate, int channels, int channelLayout, EglContextHolder glContext);

    void onCaptureFrame(int frameIndex, int totalFrames);

    /**
     * effects may be null: in PreviewTest every clip after the first, and every clip with audio,
     * arrives with null.
     */
    void onCaptureClip(RawFrameProviderHolder frameProviderHolder, Effect[] effects);

    void onError(String errorMsg);

    /**
     * The caller must call finish() on the notifier once it is done with the captured data.
     */
    void onFinish(FinishNotifier finishNotifier);

    void onCancel();
}
