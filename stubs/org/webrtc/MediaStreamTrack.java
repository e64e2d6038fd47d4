package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the WebRTC engine's MediaStreamTrack (the engine is not rebuilt here). A local
 * track hands what it carries to its receivers, the joined peer's remote copies of it; the
 * counters hold what a local track sent or a remote one received.
 */
public abstract class MediaStreamTrack {
    public static final String AUDIO_TRACK_KIND = "audio";
    public static final String VIDEO_TRACK_KIND = "video";

    private final String id;
    private final String kind;
    private volatile boolean enabled = true;

    final List<MediaStreamTrack> receivers = new CopyOnWriteArrayList<>();
    long packets;
    long bytes;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public String id() {
        return id;
    }

    public String kind() {
        return kind;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    /**
     * Makes the joined peer's remote copy of this local track.
     */
    MediaStreamTrack addReceiver() {
        MediaStreamTrack receiver = kind.equals(VIDEO_TRACK_KIND) ? new VideoTrack(id) : new AudioTrack(id);
        receivers.add(receiver);
        return receiver;
    }

    synchronized void count(long size) {
        packets++;
        bytes += size;
    }
}
