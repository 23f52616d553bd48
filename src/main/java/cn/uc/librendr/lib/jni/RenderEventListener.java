/*
 * Playback callbacks of VideoRenderer; progress arrives as current and total time.
 */
package cn.uc.librendr.lib.jni;

public interface RenderEventListener {

	public void onPrepared();
	public void onCompletion();
	public void onProgressUpdate(int currentTime, int totalTime);
	public void onError(Throwable exception);
}
