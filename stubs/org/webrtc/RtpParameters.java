package org.webrtc;

import java.util.List;

/**
 * Stand-in for the WebRTC engine's RtpParameters (the engine is not rebuilt here).
 */
public class RtpParameters {
    public static class Encoding {
        /**
         * Null means no limit.
         */
        public Integer maxBitrateBps;

        Encoding(Integer maxBitrateBps) {
            this.maxBitrateBps = maxBitrateBps;
        }
    }

    public final List<Encoding> encodings;

    RtpParameters(List<Encoding> encodings) {
        this.encodings = encodings;
    }
}
