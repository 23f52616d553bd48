/*
 * Owns a native PCM buffer queue sized for a maximum play time. Its handle goes to other native
 * objects through getNativeHandle, and pause, resume and release act on it.
 */
package cn.uc.librendr.lib.jni;

public final class PcmBufferQueue {

	public static PcmBufferQueue create(int sampleRate, int channels, int sampleCountPerBuffer, int maxPlayTimeSecs) {

		if (channels != 1 && channels != 2)
			throw new IllegalArgumentException("only 1 or 2 is allowed for channels");

		// number of buffers for the play time plus five extra seconds
		int queueLength = (maxPlayTimeSecs + 5) * sampleRate * channels / sampleCountPerBuffer;
		// With 10 seconds, 44100 Hz, 2 channels and 1024 samples per buffer, the length is 15 *
		// 44100 * 2 / 1024 = 1291 after integer division. A zero buffer size throws
		// ArithmeticException.
		long handle = nativeCreate(queueLength);
		if (handle == 0)
			throw new RuntimeException("failed to create PcmBufferQueue");

		return new PcmBufferQueue(handle);
	}

	public long getNativeHandle() {

		return nativeHandle;
	}

	public void release() {

		nativeRelease(nativeHandle);
		nativeHandle = 0;
	}

	public void pause() {

		nativePause(nativeHandle);
	}

	public void resume() {

		nativeResume(nativeHandle);
	}

	private PcmBufferQueue(long nativeHandle) {

		this.nativeHandle = nativeHandle;
	}

	private static native long nativeCreate(int queueLength);
	private static native void nativeResume(long handle);
	private static native void nativePause(long handle);
	private static native void nativeRelease(long handle);

	private long nativeHandle;
}
