/*
 * Records audio through a native recorder into a PcmBufferQueue that this object owns. create
 * picks the device output sample rate, inits the recorder with the channel count, sizes the queue
 * from the recorder's samples per buffer and sets the queue as its receiver. record and pause
 * drive the recorder. pause and recordAndResume also pause or resume the queue, and release frees
 * both.
 */
package cn.uc.librendr.lib.jni;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

public final class SLAudioRecorder {

	public static SLAudioRecorder create(Context context, int channels, int maxRecordTimeSecs) {

		if (channels != 1 && channels != 2)
			throw new IllegalArgumentException("only 1 or 2 is allowed for channels");

		if (maxRecordTimeSecs <= 0)
			throw new IllegalArgumentException("secondsToRecord cannot be <= 0");

		// 44100 stays in use below API 17, or when the property lookup or parse fails, because any
		// exception there is caught and only logged.
		int sampleRate = 44100;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

			try {
				AudioManager mgr = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
				sampleRate = Integer.parseInt(mgr.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		long handle = nativeCreate(sampleRate);
		// A zero handle short-circuits, so nativeInit never receives 0. A recorder that fails to
		// init is released.
		if (handle == 0 || !nativeInit(handle, channels)) {
			if (handle != 0) nativeRelease(handle);
			throw new RuntimeException("failed to create SLAudioRecorder");
		}

		// The queue holds maxRecordTimeSecs plus the five spare seconds that PcmBufferQueue.create
		// adds.
		PcmBufferQueue bufferQueue = PcmBufferQueue.create(sampleRate, channels, nativeGetSampleCountPerBuffer(handle), maxRecordTimeSecs);
		nativeSetPcmBufferQueueAsAudioReceiver(handle, bufferQueue.getNativeHandle());

		return new SLAudioRecorder(handle, bufferQueue);
	}

	public PcmBufferQueue getBufferQueue() {

		return bufferQueue;
	}

	public void record() {

		// Only the recorder restarts here; a queue paused by pause stays paused until
		// recordAndResume.
		nativeRecord(nativeHandle);
	}

	public void recordAndResume() {

		nativeRecord(nativeHandle);
		bufferQueue.resume();
	}

	public void pause() {

		nativePause(nativeHandle);
		bufferQueue.pause();
	}

	public int getSampleRate() {

		// After release the handle is 0, and these getters return 0 without a native call.
		return nativeHandle != 0 ? nativeGetSampleRate(nativeHandle) : 0;
	}

	public int getChannelCount() {

		return (nativeHandle != 0 ? nativeGetChannel(nativeHandle) : 0);
	}

	public int getChannelLayout() {

		return (nativeHandle != 0 ? nativeGetChannelLayout(nativeHandle) : 0);
	}

	public void release() {

		// The recorder that writes into the queue is released first.
		nativeRelease(nativeHandle);
		nativeHandle = 0;
		bufferQueue.release();
	}

	private SLAudioRecorder(long nativeHandle, PcmBufferQueue bufferQueue) {

		this.nativeHandle = nativeHandle;
		this.bufferQueue = bufferQueue;
	}

	private static native long nativeCreate(int preferredSampleRate);
	private static native boolean nativeInit(long handle, int channels);
	private static native void nativeRecord(long handle);
	private static native void nativePause(long handle);
	private static native void nativeRelease(long handle);
	private static native boolean nativeIsRecording(long handle);
	private static native void nativeSetPcmBufferQueueAsAudioReceiver(long handle, long bufferQueueHandle);
	private static native int nativeGetSampleCountPerBuffer(long handle);
	private static native int nativeGetSampleRate(long handle);
	private static native int nativeGetChannel(long handle);
	private static native int nativeGetChannelLayout(long handle);

	private long nativeHandle;
	private PcmBufferQueue bufferQueue;
}
