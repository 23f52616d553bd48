/*
 * Ties a frame queue handle and an audio queue handle into one native provider and sets whether it
 * is seekable right after creation. Its handle is exposed only within the package, to MediaMuxer
 * and VideoRenderer.
 */
package cn.uc.librendr.lib.jni;

public final class RawFrameProviderHolder {

	public static RawFrameProviderHolder create(long frameQueueHandle, long audioQueueHandle, boolean seekable) {

		long handle = nativeCreate(frameQueueHandle, audioQueueHandle);
		if (handle == 0)
			throw new RuntimeException("failed to create RawFrameProviderHolder");

		nativeSetSeekable(handle, seekable);

		return new RawFrameProviderHolder(handle);
	}

	public void release() {

		nativeRelease(nativeHandle);
		// Later calls then pass 0 instead of the released handle.
		nativeHandle = 0;
	}

	long getNativeHandle() {

		return nativeHandle;
	}

	private RawFrameProviderHolder(long handle) {

		nativeHandle = handle;
	}

	private static native long nativeCreate(long frameQueueHandle, long audioQueueHandle);
	private static native void nativeSetSeekable(long handle, boolean seekable);
	private static native boolean nativeHasAudio(long handle);
	private static native void nativeRelease(long handle);

	private long nativeHandle;
}
