/*
 * Turns frames drawn into a Surface into GL textures and hands them to a native frame queue of
 * fixed capacity. A private HandlerThread does all GL work. During create it makes the texture,
 * SurfaceTexture and Surface; for each available frame it calls updateTexImage and passes the
 * texture id to nativeAddFrame. mLock guards this state between the worker and callers, and
 * waitForTexture blocks callers until setup ends, with id -1 marking failure. release posts
 * teardown to the same thread, after which post and postDelayed refuse tasks.
 */
package cn.uc.librendr.lib.jni;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.Surface;

import cn.uc.librendr.lib.a.EglContextHolder;
import cn.uc.librendr.lib.log.Logger;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

public final class TextureFrameQueue implements SurfaceTexture.OnFrameAvailableListener {

	public interface OnUpdateFrameListener {
		public void onUpdateFrame(int frameId, int maxFrameCount);
	}

	public static TextureFrameQueue create(int width, int height, int frameRateInSecond, int clipDurationInSecond) {

		if (!(clipDurationInSecond >= 0 && frameRateInSecond >= 0)) {
			throw new IllegalArgumentException("invalid clipDurationSecs("+clipDurationInSecond+") or frameRate("+frameRateInSecond+")");
		}

		// At 30 frames per second for 10 seconds the capacity is 300. Zero for either value passes
		// the check and gives a capacity of 0.
		int maxFrameCount = clipDurationInSecond*frameRateInSecond;
		long handle = nativeCreate(maxFrameCount);
		if (handle == 0)
			throw new RuntimeException("failed to create TextureFrameQueue");

		TextureFrameQueue frameQueue = new TextureFrameQueue(handle, frameRateInSecond, maxFrameCount);
		// The handler thread was started in the constructor, so init runs there. On failure the
		// native handle is released and the thread quit before throwing.
		if (!frameQueue.initTexture(width, height)) {
			nativeRelease(handle);
			frameQueue.mHandlerThread.quit();
			throw new RuntimeException("failed to init TextureFrameQueue");
		}

		return frameQueue;
	}

	// Creates the texture and surface on the handler thread and waits for them.
	private boolean initTexture(final int width, final int height) {

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// The EGL context captured below is whatever is current on this thread after
				// nativeInit. A failure is marked with texture id -1 and wakes the waiter; create()
				// releases the native handle.
				if (!nativeInit(mNativeHandle, width, height)) {
					synchronized(mLock) {
						mTextureArray[0] = -1;
						mLock.notifyAll();
					}
					return;
				}

				synchronized(mLock) {
					// The id is written under mLock, so a waiter that saw 0 under the same lock
					// cannot miss this notifyAll.
					GLES20.glGenTextures(1, mTextureArray, 0);
					mSurfaceTexture = new SurfaceTexture(mTextureArray[0]);
					mSurface = new Surface(mSurfaceTexture);
					mGLContext = new EglContextHolder(nativeGetGLContext(mNativeHandle),
							((EGL10)EGLContext.getEGL()).eglGetCurrentContext());
					mSurfaceTexture.setOnFrameAvailableListener(TextureFrameQueue.this);
					mLock.notifyAll();
				}
			}

		});

		return waitForTexture();
	}

	public boolean post(Runnable task) {

		boolean post = false;
		synchronized(mLock) {
			// mHandlerThread becomes null once teardown has run, so tasks offered after that are
			// refused and false is returned.
			if (mHandlerThread != null) {
				mHandler.post(task);
				post = true;
			}
		}
		return post;
	}

	public boolean postDelayed(Runnable task, long delayMs) {

		boolean post = false;
		synchronized(mLock) {
			if (mHandlerThread != null) {
				mHandler.postDelayed(task, delayMs);
				post = true;
			}
		}
		return post;
	}

	public void pause() {

		nativePause(mNativeHandle);
	}

	public void resume() {

		nativeResume(mNativeHandle);
	}

	public void release() {

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized(mLock) {

					if (mSurface != null) {
						mSurface.release();
						mSurface = null;
					}

					if (mSurfaceTexture != null) {
						mSurfaceTexture.setOnFrameAvailableListener(null);
						mSurfaceTexture.release();
						mSurfaceTexture = null;
					}

					// Only a positive id was generated, so -1 from a failed init or 0 skips the
					// delete.
					if (mTextureArray[0] > 0) {
						GLES20.glDeleteTextures(1, mTextureArray, 0);
						mTextureArray[0] = 0;
					}

					if (mHandlerThread != null) {
						// Quitting drops messages queued behind this one, but this runnable runs
						// to its end, so nativeRelease below still happens.
						mHandlerThread.getLooper().quit();
						mHandlerThread = null;
					}

					// Waiters wake to an id of 0, so waitForTexture returns false after release.
					mLock.notifyAll();

					nativeRelease(mNativeHandle);
					mNativeHandle = 0;

					mGLContext = null;
				}
			}
		});
	}

	private void setDesiredFrameRate(float frameRate) {

		nativeSetDesiredFrameRate(mNativeHandle, frameRate);
	}

	public Surface prepareSurface(int videoWidth, int videoHeight) {

		// Waits for setup, then sets the default buffer size so frames drawn into the returned
		// Surface have the video dimensions.
		waitForTexture();
		mSurfaceTexture.setDefaultBufferSize(videoWidth, videoHeight);
		return mSurface;
	}

	public Surface getSurface() {

		// Does not wait, so it can return null before setup ends or after release.
		return mSurface;
	}

	public EglContextHolder getGLContext() {

		waitForTexture();
		return mGLContext;
	}

	// Blocks until the texture exists; returns whether it was created.
	private boolean waitForTexture() {

		// The first read takes no lock and serves as a fast path. Under the lock only 0 means
		// setup is pending, since -1 means it already failed. An interrupt returns with the id
		// still 0, giving false.
		if (mTextureArray[0] <= 0) {

			synchronized(mLock) {
				if (mTextureArray[0] == 0) {
					try {
						mLock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			if (mTextureArray[0] > 0)
				return true;
		} else {
			return true;
		}

		return false;
	}

	private void updateFrame() {

		if (mHandlerThread == null) {
			Logger.warn("mHandlerThread is null");
			return;
		}

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized(mLock) {
					// mGLContext is set in setup and cleared at release, so frames outside that
					// window are skipped. The listener runs on the handler thread with mLock held,
					// and only for positive frame ids.
					if (mGLContext != null) {
						mSurfaceTexture.updateTexImage();
						int frameId = nativeAddFrame(mNativeHandle, mTextureArray[0]);
						if (frameId > 0 && mUpdateFrameListener!=null) {
							mUpdateFrameListener.onUpdateFrame(frameId, mMaxFrameCount);
						}
					}
				}
			}
		});
	}

	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture) {

		updateFrame();

	}

	public long getNativeHandle() {

		return mNativeHandle;
	}

	public void setOnUpdateFrameListener(OnUpdateFrameListener listener) {

		mUpdateFrameListener = listener;
	}

	private TextureFrameQueue(long handle, int frameRateInSecond, int maxFrameCount) {

		mNativeHandle = handle;
		mMaxFrameCount = maxFrameCount;
		
		// The thread and handler exist before create calls initTexture, which posts setup work to
		// mHandler.
		mHandlerThread = new HandlerThread("TextureFrameQueue-"+SystemClock.currentThreadTimeMillis());
		mHandlerThread.start();
		mHandler = new Handler(mHandlerThread.getLooper());

		setDesiredFrameRate(frameRateInSecond);
	}

	private static native long nativeCreate(int maxFrameCount);
	private static native boolean nativeInit(long handle, int width, int height);
	private static native int nativeAddFrame(long handle, int textureId);
	private static native void nativeRelease(long handle);
	private static native void nativeSetDesiredFrameRate(long handle, float frameRate);
	private static native void nativePause(long handle);
	private static native void nativeResume(long handle);
	private static native long nativeGetGLContext(long handle);

	private long mNativeHandle;
	private SurfaceTexture mSurfaceTexture;
	private int[] mTextureArray = new int[1];
	private EglContextHolder mGLContext;
	private Surface mSurface;
	/**
	 * Guards the texture id, SurfaceTexture, Surface, GL context and thread fields between the
	 * handler thread and callers. It is also the monitor for waitForTexture.
	 */
	private final Object mLock = new Object();
	private Handler mHandler;
	private HandlerThread mHandlerThread;
	private OnUpdateFrameListener mUpdateFrameListener;
	private int mMaxFrameCount;
}
