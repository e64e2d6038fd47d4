package org.webrtc;

/**
 * Stand-in for the WebRTC engine's CapturerObserver (the engine is not rebuilt here): what a
 * VideoCapturer hands its frames to.
 */
public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();

    void onFrameCaptured(VideoFrame frame);
}
