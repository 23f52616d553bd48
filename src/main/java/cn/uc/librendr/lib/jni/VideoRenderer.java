/*
 * Plays either a media file or a RawFrameProviderHolder source in a GLSurfaceView through a native
 * renderer. On surface creation it builds the native object at the view's size and inits it from
 * whichever source a constructor supplied. It then runs queued tasks, registers itself as the
 * native event listener and posts onPrepared to the view. Each draw renders a frame and posts
 * progress. When no frame can be rendered, it pauses, stops continuous rendering and posts
 * onCompletion. The view is held weakly, and most steps are skipped once it is gone.
 */
package cn.uc.librendr.lib.jni;

import android.opengl.GLSurfaceView;

import cn.uc.librendr.lib.util.DeviceUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class VideoRenderer implements GLSurfaceView.Renderer, RenderEventListener {

	/**
	 * Each public constructor sets only one of filePath and rawFrameHolder, and onSurfaceCreated
	 * checks filePath first.
	 */
	public VideoRenderer(GLSurfaceView view, String filePath, boolean looping, RenderEventListener listener) {

		this(view, listener);
		this.filePath = filePath;
		this.looping = looping;
	}

	public VideoRenderer(GLSurfaceView view, RawFrameProviderHolder holder, RenderEventListener listener) {

		this(view, listener);
		this.rawFrameHolder = holder;
	}

	private VideoRenderer(GLSurfaceView view, RenderEventListener listener) {

		viewRef = new WeakReference<GLSurfaceView>(view);
		eventListener = listener;
		pendingTasks = new ArrayList<Runnable>();
	}

	public int getDuration() {

		// The native long is cast to int, and before the surface is created the handle passed is
		// 0.
		return (int)nativeGetDuration(nativeHandle);
	}

	private void createNative(int videoWidth, int videoHeight) {

		// A surface created again, as after a lost context, replaces the native object made before.
		if (nativeHandle != 0) {
			nativeRelease(nativeHandle);
		}
		nativeHandle = nativeCreate(videoWidth, videoHeight);
		if (nativeHandle == 0) {
			throw new RuntimeException("failed to create VideoRenderer");
		}
	}

	private void initWithFile() {

		// audioSpec[0] and audioSpec[1] are passed as the sampling rate and channel count. A
		// failed init calls onError directly on the GL thread, unlike onPrepared, which is posted
		// to the view.
		int[] audioSpec = DeviceUtils.getAudioConfig(viewRef.get().getContext());
		if (!nativeInitWithFile(nativeHandle, filePath, looping, audioSpec[0], audioSpec[1])) {
			if (eventListener != null) {
				eventListener.onError(new IllegalStateException("failed to init VideoRenderer"));
			}
		} else {
			onNativeReady();
		}
	}

	private void initWithRawFrameProviderHolder() {

		int[] audioSpec = DeviceUtils.getAudioConfig(viewRef.get().getContext());
		if(!nativeInitWithRawFrameProviderHolder(nativeHandle, rawFrameHolder.getNativeHandle(), audioSpec[0], audioSpec[1])) {
			if (eventListener != null) {
				eventListener.onError(new IllegalStateException("failed to init VideoRenderer"));
			}
		} else {
			onNativeReady();
		}
	}

	// Runs the queued tasks, then hooks up native events and reports readiness.
	private void onNativeReady() {

		GLSurfaceView mediaView = viewRef.get();
		if (mediaView != null) {
			// Tasks run in order on the GL thread and are then cleared. If the view is gone, none
			// run, no native listener is set and onPrepared is not sent.
			for (Runnable task : pendingTasks) {
				task.run();
			}
			pendingTasks.clear();
			nativeSetRenderEventListener(nativeHandle, this);
			if (eventListener != null) {
				mediaView.post(new Runnable() {
					@Override
					public void run() {
						eventListener.onPrepared();
					}
				});
			}
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {

		GLSurfaceView mediaView = viewRef.get();
		if (mediaView == null) {
			return;
		}

		// Holds this instance's lock while the native object is replaced and initialized; a
		// creation failure throws from here on the GL thread.
		synchronized(this) {
			createNative(mediaView.getWidth(), mediaView.getHeight());
			if (filePath != null) {
				initWithFile();
			} else if (rawFrameHolder != null) {
				initWithRawFrameProviderHolder();
			}
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {


	}

	@Override
	public void onDrawFrame(GL10 gl) {

		GLSurfaceView mediaView = viewRef.get();
		// Without a view, the end of playback is not handled: nothing is paused or reported.
		if (!nativeCanRenderNextFrame(nativeHandle)) {
			if (mediaView != null) {
				finished = true;
				nativePause(nativeHandle);
				// RENDERMODE_WHEN_DIRTY stops continuous onDrawFrame calls, so drawing resumes
				// only when a render is requested.
				mediaView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
				mediaView.post(new Runnable() {
					@Override
					public void run() {
						if (eventListener != null) {
							eventListener.onCompletion();
						}
					}
				});
			}
		} else {
			nativeRender(nativeHandle);
			if (mediaView != null && eventListener != null) {
				final int ptsMsec = (int)nativeGetLastPtsMsec(nativeHandle);
				// Negative timestamps are not reported. Posted updates check finished when they
				// run, so any still queued when playback ends are dropped.
				if (ptsMsec >= 0) {
					mediaView.post(new Runnable() {
						@Override
						public void run() {
							if (!finished) {
								eventListener.onProgressUpdate(ptsMsec, getDuration());
							}
						}
					});
				}
			}
		}
	}

	/**
	 * These receive events from the native side registered in onNativeReady and do nothing. The
	 * caller's listener is reached only through the posts above.
	 */
	@Override
	public void onPrepared() {
	}

	@Override
	public void onCompletion() {
	}
	
	@Override
	public void onProgressUpdate(int currentTime, int totalTime) {
	}

	@Override
	public void onError(Throwable exception) {
	}

	private static native long nativeCreate(int videoWidth, int videoHeight);
	private static native boolean nativeInitWithFile(long handle, String filePath, boolean loop, int samplingRate, int channelCount);
	private static native boolean nativeInitWithRawFrameProviderHolder(long handle, long holderHandle, int samplingRate, int channelCount);
	private static native void nativePlay(long handle);
	private static native boolean nativeIsPaused(long handle);
	private static native void nativePause(long handle);
	private static native void nativeRelease(long handle);
	private static native void nativeAddFilterSet(long handle, int filterSetIndex);
	private static native void nativeSeek(long handle, long seekTo, long endAt, boolean haveVideo, boolean haveAudio);
	private static native long nativeGetDuration(long handle);
	private static native boolean nativeCanRenderNextFrame(long handle);
	private static native void nativeRender(long handle);
	private static native void nativeSetRenderEventListener(long handle, RenderEventListener listener);
	private static native void nativeSetRespectFps(long handle, boolean respectFps);
	private static native void nativeSetLooping(long handle, boolean loop);
	private static native long nativeGetLastPtsMsec(long handle);
	private static native int nativeGetFilterCount(long handle);
	private static native float nativeGetDesiredFps(long handle);
	private static native float nativeGetCurrentFps(long handle);
	private static native int nativeGetVideoWidth(long handle);
	private static native int nativeGetVideoHeight(long handle);

	/**
	 * Zero until the first onSurfaceCreated, and replaced on each later one.
	 */
	private long nativeHandle;
	private WeakReference<GLSurfaceView> viewRef;
	private String filePath;
	private boolean looping;
	private RenderEventListener eventListener;
	private List<Runnable> pendingTasks;
	/**
	 * Set on the GL thread when playback ends, and read by the posted progress tasks.
	 */
	private boolean finished;
	private RawFrameProviderHolder rawFrameHolder;
}
