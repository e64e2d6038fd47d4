package org.webrtc;

/**
 * Stand-in for the WebRTC engine's GlRectDrawer, a GL renderer (not rebuilt here): it draws
 * nothing.
 */
public class GlRectDrawer {
    public void drawOes(int oesTextureId, float[] texMatrix, int frameWidth, int frameHeight,
                        int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
    }

    public void release() {
    }
}
