package org.webrtc;

/**
 * Stand-in for the WebRTC engine's RtpTransceiver (the engine is not rebuilt here).
 */
public class RtpTransceiver {
    private final RtpReceiver receiver;

    RtpTransceiver(RtpReceiver receiver) {
        this.receiver = receiver;
    }

    public RtpReceiver getReceiver() {
        return receiver;
    }
}
