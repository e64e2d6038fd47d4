package org.webrtc;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the WebRTC engine's AudioSource (the engine is not rebuilt here). It stands in for
 * the microphone too: the host hands it 16-bit little-endian PCM, which goes to the tracks made
 * from it.
 */
public class AudioSource {
    final List<AudioTrack> tracks = new CopyOnWriteArrayList<>();

    public void deliverPcm(byte[] pcm, int sampleRate, int channels) {
        ByteBuffer data = ByteBuffer.wrap(pcm).asReadOnlyBuffer();
        for (AudioTrack track : tracks)
            track.send(data, sampleRate, channels);
    }

    public void dispose() {
        tracks.clear();
    }
}
