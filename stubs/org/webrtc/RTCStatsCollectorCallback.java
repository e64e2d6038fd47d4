package org.webrtc;

/**
 * Stand-in for the WebRTC engine's RTCStatsCollectorCallback (the engine is not rebuilt here).
 */
public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
