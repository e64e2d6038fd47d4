package org.webrtc;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the WebRTC engine's AudioTrack (the engine is not rebuilt here): 16-bit PCM passes
 * from an enabled local track to its sinks and to the peer's remote copy, and from that, while it
 * is enabled, to its sinks.
 */
public class AudioTrack extends MediaStreamTrack {
    private final List<AudioTrackSink> sinks = new CopyOnWriteArrayList<>();
    /**
     * Peak level of the last PCM carried, from 0 to 1.
     */
    double audioLevel;

    AudioTrack(String id) {
        super(id, AUDIO_TRACK_KIND);
    }

    public void addSink(AudioTrackSink sink) {
        sinks.add(sink);
    }

    public void removeSink(AudioTrackSink sink) {
        sinks.remove(sink);
    }

    void send(ByteBuffer pcm, int sampleRate, int channels) {
        if (!enabled())
            return;
        deliver(pcm, sampleRate, channels);
        for (MediaStreamTrack receiver : receivers) {
            count(pcm);
            ((AudioTrack) receiver).receive(pcm, sampleRate, channels);
        }
    }

    private void receive(ByteBuffer pcm, int sampleRate, int channels) {
        count(pcm);
        if (enabled())
            deliver(pcm, sampleRate, channels);
    }

    private void deliver(ByteBuffer pcm, int sampleRate, int channels) {
        for (AudioTrackSink sink : sinks)
            sink.onData(pcm.duplicate(), 16, sampleRate, channels, pcm.remaining() / 2 / channels, System.currentTimeMillis());
    }

    private void count(ByteBuffer pcm) {
        ShortBuffer samples = pcm.duplicate().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        int peak = 0;
        while (samples.hasRemaining())
            peak = Math.max(peak, Math.abs(samples.get()));
        audioLevel = Math.min(peak, Short.MAX_VALUE) / (double) Short.MAX_VALUE;
        count(pcm.remaining());
    }
}
