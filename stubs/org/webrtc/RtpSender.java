package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the WebRTC engine's RtpSender (the engine is not rebuilt here): one encoding once
 * the connection has joined its peer, whose maximum bitrate setParameters keeps.
 */
public class RtpSender {
    private final MediaStreamTrack track;
    final List<String> streamIds;
    boolean negotiated;
    private Integer maxBitrateBps;

    RtpSender(MediaStreamTrack track, List<String> streamIds) {
        this.track = track;
        this.streamIds = streamIds;
    }

    public MediaStreamTrack track() {
        return track;
    }

    public RtpParameters getParameters() {
        List<RtpParameters.Encoding> encodings = new ArrayList<>();
        if (negotiated)
            encodings.add(new RtpParameters.Encoding(maxBitrateBps));
        return new RtpParameters(encodings);
    }

    public boolean setParameters(RtpParameters parameters) {
        if (parameters.encodings.size() != (negotiated ? 1 : 0))
            return false;
        if (negotiated)
            maxBitrateBps = parameters.encodings.get(0).maxBitrateBps;
        return true;
    }
}
