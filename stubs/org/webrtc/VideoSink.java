package org.webrtc;

/**
 * Stand-in for the WebRTC engine's VideoSink (the engine is not rebuilt here).
 */
public interface VideoSink {
    void onFrame(VideoFrame frame);
}
