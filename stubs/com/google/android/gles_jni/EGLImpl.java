/*
 * Stand-in for the device's EGL (android-all's native com.google.android.gles_jni.EGLImpl, which
 * EGLContext.getEGL() creates). It is not a renderer: it hands out a display, one config, contexts
 * and window surfaces, every call but a window surface on a surface no longer valid succeeds, and
 * eglGetError answers EGL_SUCCESS. Each EGL call, and each GL call of the contexts it makes, is
 * kept in one log as { name, arguments... }, which a test reads by casting EGLContext.getEGL() to
 * Supplier<List<Object[]>>.
 */
package com.google.android.gles_jni;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLImpl implements EGL10, Supplier<List<Object[]>> {
    static final List<Object[]> LOG = Collections.synchronizedList(new ArrayList<>());
    private static final AtomicLong HANDLES = new AtomicLong(1);

    static boolean log(String name, Object... args) {
        Object[] call = new Object[args.length + 1];
        call[0] = name;
        System.arraycopy(args, 0, call, 1, args.length);
        LOG.add(call);
        return true;
    }

    @Override
    public List<Object[]> get() {
        return LOG;
    }

    public EGLDisplay eglGetDisplay(Object displayId) {
        log("eglGetDisplay", displayId);
        return new EGLDisplayImpl(1);
    }

    public boolean eglInitialize(EGLDisplay display, int[] majorMinor) {
        if (majorMinor != null) {
            // Reports version 1.4 whatever the display, where a device's EGL reports its own
            // version.
            majorMinor[0] = 1;
            majorMinor[1] = 4;
        }
        return log("eglInitialize", display);
    }

    public boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs, int configSize, int[] numConfig) {
        // The attribute list is only logged: the one config is returned whatever it asks for,
        // while a device's EGL returns only configs that match it.
        if (configs != null && configSize > 0) configs[0] = new EGLConfigImpl(1);
        if (numConfig != null) numConfig[0] = 1;
        return log("eglChooseConfig", display, attribList.clone());
    }

    public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attribList) {
        log("eglCreateContext", display, config);
        return new EGLContextImpl(HANDLES.getAndIncrement());
    }

    public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow, int[] attribList) {
        log("eglCreateWindowSurface", display, config, nativeWindow);
        // Like a device, refuses a holder whose surface is no longer valid. The holder comes from
        // Robolectric's sandbox, so its methods are reached by reflection.
        try {
            Object surface = nativeWindow.getClass().getMethod("getSurface").invoke(nativeWindow);
            if (!(Boolean) surface.getClass().getMethod("isValid").invoke(surface))
                throw new IllegalArgumentException("the window's surface is not valid");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return new EGLSurfaceImpl(HANDLES.getAndIncrement());
    }

    public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribList) {
        log("eglCreatePbufferSurface", display, config);
        return new EGLSurfaceImpl(HANDLES.getAndIncrement());
    }

    public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object nativePixmap, int[] attribList) {
        log("eglCreatePixmapSurface", display, config);
        return new EGLSurfaceImpl(HANDLES.getAndIncrement());
    }

    public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        return log("eglMakeCurrent", display, draw, read, context);
    }

    public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        return log("eglSwapBuffers", display, surface);
    }

    public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        return log("eglDestroySurface", display, surface);
    }

    public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        return log("eglDestroyContext", display, context);
    }

    public boolean eglTerminate(EGLDisplay display) {
        return log("eglTerminate", display);
    }

    public int eglGetError() {
        return EGL_SUCCESS;
    }

    public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object nativePixmap) {
        return log("eglCopyBuffers", display, surface);
    }

    public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
        // value is left untouched, where a device's EGL writes the attribute's value into
        // value[0].
        return log("eglGetConfigAttrib", display, config, attribute);
    }

    public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int configSize, int[] numConfig) {
        // configs and numConfig stay unfilled, unlike a device's EGL, which lists its configs
        // there.
        return log("eglGetConfigs", display);
    }

    public EGLContext eglGetCurrentContext() {
        // Answers EGL_NO_CONTEXT even after eglMakeCurrent, where a device's EGL returns the
        // context current on the calling thread.
        return EGL_NO_CONTEXT;
    }

    public EGLDisplay eglGetCurrentDisplay() {
        return EGL_NO_DISPLAY;
    }

    public EGLSurface eglGetCurrentSurface(int readdraw) {
        return EGL_NO_SURFACE;
    }

    public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
        return log("eglQueryContext", display, context, attribute);
    }

    public String eglQueryString(EGLDisplay display, int name) {
        log("eglQueryString", display, name);
        return "";
    }

    public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
        // value is left unset, unlike a device's EGL, which writes the queried attribute there.
        return log("eglQuerySurface", display, surface, attribute);
    }

    public boolean eglReleaseThread() {
        return log("eglReleaseThread");
    }

    public boolean eglWaitGL() {
        return log("eglWaitGL");
    }

    public boolean eglWaitNative(int engine, Object bindTarget) {
        return log("eglWaitNative", engine);
    }
}
