/*
 * Wraps a native muxer behind a handle made in create, which also sets the output file before the
 * wrapper exists. Each public method forwards to the matching native call on that handle, turning
 * filter sets into ordinal arrays and the encode method into its ordinal. Clip sources, raw frame
 * holders, audio, resolution, quantizer and a progress listener are handed to the native side,
 * while init, start, finish and cancel drive it. After release the handle is 0, and any later call
 * passes 0 to native code.
 */
package cn.uc.librendr.lib.jni;

import java.util.List;

public final class MediaMuxer {

	/**
	 * Describes one clip of a source. filterSetIds stays null when no filter sets are given, and
	 * the three-argument constructor sets scaleDuration to true.
	 */
	public static class VideoClipDesc {
		public long startMsec;
		public long duration;
		public int[] filterSetIds;

		public boolean scaleDuration;

		public VideoClipDesc(long startMsec, long duration, FilterSetId[] filterSets) {

			this(startMsec, duration, filterSets, true);
		}

		public VideoClipDesc(long startMsec, long duration, FilterSetId[] filterSets, boolean scaleDuration) {

			this.startMsec = startMsec;
			this.duration = duration;
			if (filterSets != null) {
				this.filterSetIds = toOrdinals(filterSets);
			}
			this.scaleDuration = scaleDuration;
		}
	}

	public static class VideoClipSource {
		public String srcFile;
		public VideoClipDesc[] videoClipArray;

		/**
		 * videoClipList must be non-null, since its size is read without a check. Its items are
		 * copied into an array, so later changes to the list do not reach this source.
		 */
		public VideoClipSource(String srcFile, List<VideoClipDesc> videoClipList) {

			if (srcFile == null || srcFile.length() == 0) {
				throw new IllegalArgumentException("srcFile is empty");
			}

			this.srcFile = srcFile;
			videoClipArray = new VideoClipDesc[videoClipList.size()];
			videoClipList.toArray(videoClipArray);
		}
	}

	public interface MuxingProgressUpdateListener {
		public void onProgressUpdate(long currentTimeMsec, long totalTimeMsec);
		public void onCancelled();
		public void onFinish();
		public void onError();
	}

	public enum EncodeMethod {
		ULTRA_FAST,
		VERY_FAST,
	}

	public static MediaMuxer create(String dstFile, boolean enableZeroLatency, long eglContext) {

		long handle = nativeCreate(enableZeroLatency, eglContext);
		// A zero handle means native creation failed, so no wrapper is built and the output file
		// is never set.
		if (handle == 0)
			throw new RuntimeException("failed to create MediaMuxer");

		nativeSetOutputFile(handle, dstFile);

		return new MediaMuxer(handle);
	}

	public void init() {

		nativeInit(nativeHandle);
	}

	public boolean start() {

		return nativeStart(nativeHandle);
	}

	public void finish() {

		nativeFinish(nativeHandle);
	}

	public void cancel() {

		nativeCancel(nativeHandle);
	}

	public void setOutputResolution(int width, int height) {

		nativeSetOutputResolution(nativeHandle, width, height);
	}

	public void setQuantizer(int quantizerMin, int quantizerMax) {

		nativeSetQuantizer(nativeHandle, quantizerMin, quantizerMax);
	}

	public void release() {

		nativeRelease(nativeHandle);
		// With the handle zeroed, a later release or other call passes 0 instead of the released
		// handle.
		nativeHandle = 0;
	}

	public void addVideoClipSource(VideoClipSource clipSource, boolean useAsAudioSource, int sampleRate, int channels, int channelLayout) {

		nativeAddVideoClipSource(nativeHandle, clipSource, useAsAudioSource, sampleRate, channels, channelLayout);
	}

	public void addClipWithRawFrameProviderHolder(RawFrameProviderHolder holder, FilterSetId[] filterSets) {

		// holder must be non-null, and a null filterSets reaches native code as a null array.
		nativeAddClipWithRawFrameProviderHolder(nativeHandle, holder.getNativeHandle(), toOrdinals(filterSets));
	}

	public void setAudioSource(String audioSrcFile, boolean applyAudio) {

		nativeSetAudioSource(nativeHandle, audioSrcFile, applyAudio);
	}

	public void setMuxingProgressUpdateListener(MuxingProgressUpdateListener listener) {

		nativeSetMuxingProgressUpdateListener(nativeHandle, listener);
	}

	public void setEncodeMethod(EncodeMethod encodeMethod) {

		// ULTRA_FAST is sent as 0 and VERY_FAST as 1, so reordering the enum changes the value
		// sent. A null method throws NullPointerException.
		nativeSetEncodeMethod(nativeHandle, encodeMethod.ordinal());
	}

	private MediaMuxer(long handle) {

		nativeHandle = handle;
	}

	/**
	 * Maps each constant to its ordinal in order, so {FILTER_SET_NONE, FILTER_BRIGHTNESS} becomes
	 * {0, 9}. A null array gives null, and a null element throws NullPointerException.
	 */
	private static int[] toOrdinals(FilterSetId[] filterSets) {

		int[] filterSetIds = null;

		if (filterSets != null) {
			filterSetIds = new int[filterSets.length];
			int i = 0;
			for (FilterSetId e : filterSets) {
				filterSetIds[i++] = e.ordinal();
			}
		}
		return filterSetIds;
	}

	private static native long nativeCreate(boolean enableZeroLatency, long eglContext);
	private static native void nativeInit(long handle);
	private static native boolean nativeStart(long handle);
	private static native void nativeFinish(long handle);
	private static native void nativeCancel(long handle);
	private static native void nativeSetOutputResolution(long handle, int width, int height);
	private static native void nativeSetOutputFile(long handle, String dstFile);
	private static native void nativeSetQuantizer(long handle, int quantizerMin, int quantizerMax);
	private static native void nativeRelease(long handle);
	private static native boolean nativeIsMuxing(long handle);
	private static native void nativeSetOpeningVideoSource(long handle, String srcFile);
	private static native void nativeSetEnableZeroLatency(long handle, boolean enableZeroLatency);
	private static native void nativeAddVideoClipSource(long handle, VideoClipSource clipSource, boolean useAsAudioSource, int sampleRate, int channels, int channelLayout);
	private static native void nativeAddClipWithRawFrameProviderHolder(long handle, long holderHandle, int[] filterSetIds);
	private static native void nativeSetAudioSource(long handle, String audioSrcFile, boolean applyAudio);
	private static native void nativeSetMuxingProgressUpdateListener(long handle, MuxingProgressUpdateListener listener);
	private static native void nativeSetEncodeMethod(long handle, int encodeMethod);

	/**
	 * Address of the native object from nativeCreate. It is nonzero from create until release sets
	 * it to 0.
	 */
	private long nativeHandle;
}
