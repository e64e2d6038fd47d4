package com.ralnerio.webrtc;

import android.opengl.EGL14;

import org.webrtc.EglBase;

/**
 * One EglBase for the process, made from the EGL context current on the thread that first asks,
 * Unity's render thread, so that WebRTC's contexts share textures with Unity's.
 */
public class UnityEGLUtils {
    private static EglBase rootEglBase;

    public static synchronized EglBase getRootEglBase() {
        if (rootEglBase == null)
            rootEglBase = EglBase.createEgl14(EGL14.eglGetCurrentContext(), EglBase.CONFIG_PLAIN);
        return rootEglBase;
    }
}
