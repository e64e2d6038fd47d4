package org.webrtc;

/**
 * Stand-in for the WebRTC engine's SurfaceTextureHelper, which renders camera frames to a GL
 * texture (not rebuilt here): it holds no texture.
 */
public class SurfaceTextureHelper {
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }
}
