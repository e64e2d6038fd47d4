package org.webrtc;

import android.opengl.EGLContext;
import android.view.Surface;

/**
 * Stand-in for the WebRTC engine's EglBase, an EGL renderer (not rebuilt here): it keeps the
 * surface it was given and draws nothing.
 */
public class EglBase {
    public static final int[] CONFIG_PLAIN = {};

    /**
     * An EglBase's context, which others can be created to share.
     */
    public static class Context {
    }

    private final Context context = new Context();
    private Surface surface;

    public static EglBase createEgl14(EGLContext sharedContext, int[] configAttributes) {
        return new EglBase();
    }

    public static EglBase create(Context sharedContext) {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void createSurface(Surface surface) {
        if (this.surface != null)
            throw new RuntimeException("Already has an EGLSurface");
        this.surface = surface;
    }

    public boolean hasSurface() {
        return surface != null;
    }

    public void releaseSurface() {
        surface = null;
    }

    public void makeCurrent() {
    }

    public void swapBuffers() {
    }

    public void release() {
        surface = null;
    }
}
