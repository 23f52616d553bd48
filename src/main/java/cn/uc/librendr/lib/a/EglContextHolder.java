/*
 * Pairs a native EGL context handle with its Java EGLContext; only the handle can be read back
 * after construction.
 */
package cn.uc.librendr.lib.a;

import javax.microedition.khronos.egl.EGLContext;

/**
 * 保存渲染引擎的egl context及其句柄
 */
public final class EglContextHolder {
    private long handle;// egl context
    private EGLContext eglContext;

    public EglContextHolder(long handle, EGLContext eglContext) {
        this.handle = handle;
        this.eglContext = eglContext;
    }

    public long getHandle() {
        return this.handle;
    }
}
