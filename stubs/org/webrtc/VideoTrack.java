package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the WebRTC engine's VideoTrack (the engine is not rebuilt here): frames pass
 * uncompressed from an enabled local track to the peer's remote copy, and from that, while it is
 * enabled, to its sinks.
 */
public class VideoTrack extends MediaStreamTrack {
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();
    int frames;
    int frameWidth;
    int frameHeight;

    VideoTrack(String id) {
        super(id, VIDEO_TRACK_KIND);
    }

    public void addSink(VideoSink sink) {
        sinks.add(sink);
    }

    void send(VideoFrame frame) {
        if (!enabled())
            return;
        for (MediaStreamTrack receiver : receivers) {
            count(frame);
            ((VideoTrack) receiver).receive(frame);
        }
    }

    private void receive(VideoFrame frame) {
        count(frame);
        if (enabled()) {
            for (VideoSink sink : sinks)
                sink.onFrame(frame);
        }
    }

    /**
     * A frame's size on the wire: its I420 pixels and any augment bytes.
     */
    private synchronized void count(VideoFrame frame) {
        VideoFrame.Buffer buffer = frame.getBuffer();
        frames++;
        frameWidth = buffer.getWidth();
        frameHeight = buffer.getHeight();
        long size = (long) frameWidth * frameHeight * 3 / 2;
        if (buffer instanceof VideoFrame.AugmentedBuffer)
            size += ((VideoFrame.AugmentedBuffer) buffer).getAugmentData().remaining();
        count(size);
    }
}
