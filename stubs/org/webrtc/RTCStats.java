package org.webrtc;

import java.util.Map;

/**
 * Stand-in for the WebRTC engine's RTCStats (the engine is not rebuilt here): one entry of a
 * stats report.
 */
public class RTCStats {
    private final long timestampUs;
    private final Map<String, Object> members;

    RTCStats(long timestampUs, Map<String, Object> members) {
        this.timestampUs = timestampUs;
        this.members = members;
    }

    public long getTimestampUs() {
        return timestampUs;
    }

    public Map<String, Object> getMembers() {
        return members;
    }
}
