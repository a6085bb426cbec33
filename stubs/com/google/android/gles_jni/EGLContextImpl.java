/*
 * Stand-in for android-all's com.google.android.gles_jni.EGLContextImpl, whose GL is native. Its
 * GL accepts every GL10 call and keeps it in EGLImpl's log; glGenTextures hands out fresh names
 * and glGetError answers GL_NO_ERROR. Nothing is drawn.
 */
package com.google.android.gles_jni;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public class EGLContextImpl extends EGLContext {
    /**
     * Shared by every context, so names never repeat across contexts, whereas each real GL context
     * or share group numbers its own textures.
     */
    private static final AtomicInteger TEXTURE_NAMES = new AtomicInteger(1);
    long mEGLContext;
    private final GL mGL = (GL) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[] { GL10.class }, (proxy, method, args) -> {
                if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
                if (method.getName().equals("glGenTextures")) {
                    int n = (int) args[0], offset = (int) args[2];
                    int[] textures = (int[]) args[1];
                    for (int i = 0; i < n; i++) textures[offset + i] = TEXTURE_NAMES.getAndIncrement();
                }
                EGLImpl.log(method.getName(), args == null ? new Object[0] : args);
                // glGetError, the only int that the wallpaper asks for, answers GL_NO_ERROR.
                return method.getReturnType() == int.class ? Integer.valueOf(GL10.GL_NO_ERROR) : null;
            });

    public EGLContextImpl(long ctx) {
        mEGLContext = ctx;
    }

    @Override
    public GL getGL() {
        return mGL;
    }
}
