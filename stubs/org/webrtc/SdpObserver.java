package org.webrtc;

/**
 * Stand-in for the WebRTC engine's SdpObserver (the engine is not rebuilt here).
 */
public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
