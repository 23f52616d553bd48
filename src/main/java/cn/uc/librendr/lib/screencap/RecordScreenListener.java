/*
 * Recording-to-file callbacks: onFinish gets the written MP4's path, and onError gets a message.
 */
package cn.uc.librendr.lib.screencap;

/**
 * 录屏到文件的回调，由游戏实现；ScreenRecorder在主线程调用
 */
public interface RecordScreenListener {

    void onInit();

    void onProgressUpdate(long progress);

    void onFinish(String outputPath);

    void onError(String errorMsg);
}
