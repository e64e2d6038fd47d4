package org.webrtc;

/**
 * Stand-in for the WebRTC engine's RtpReceiver (the engine is not rebuilt here).
 */
public class RtpReceiver {
    private final MediaStreamTrack track;

    RtpReceiver(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }
}
