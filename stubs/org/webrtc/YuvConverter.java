package org.webrtc;

/**
 * Stand-in for the WebRTC engine's YuvConverter, a GL renderer (not rebuilt here): it converts
 * nothing.
 */
public class YuvConverter {
    public void release() {
    }
}
