package org.webrtc;

import java.nio.ByteBuffer;

/**
 * Stand-in for the WebRTC engine's AudioTrackSink (the engine is not rebuilt here): receives the
 * PCM a track carries.
 */
public interface AudioTrackSink {
    void onData(ByteBuffer audioData, int bitsPerSample, int sampleRate, int numberOfChannels,
                int numberOfFrames, long absoluteCaptureTimestampMs);
}
