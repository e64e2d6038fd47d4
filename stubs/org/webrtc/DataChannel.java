package org.webrtc;

import java.nio.ByteBuffer;

/**
 * Stand-in for the WebRTC engine's DataChannel (the engine is not rebuilt here). While the
 * connection is joined, a negotiated channel is linked to the peer's channel of the same id, and
 * send hands the peer's observer a copy of the bytes.
 */
public class DataChannel {
    public static class Init {
        public boolean ordered = true;
        public boolean negotiated = false;
        public int id = -1;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    final int id;
    final boolean negotiated;
    private volatile Observer observer;
    private volatile DataChannel remote;

    DataChannel(Init init) {
        id = init.id;
        negotiated = init.negotiated;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public void unregisterObserver() {
        observer = null;
    }

    /**
     * False while the channel is not open: before the join and after either side closed.
     */
    public boolean send(Buffer buffer) {
        DataChannel peer = remote;
        if (peer == null)
            return false;
        ByteBuffer copy = ByteBuffer.allocate(buffer.data.remaining());
        copy.put(buffer.data.duplicate()).flip();
        Observer peerObserver = peer.observer;
        if (peerObserver != null)
            peerObserver.onMessage(new Buffer(copy, buffer.binary));
        return true;
    }

    static void link(DataChannel a, DataChannel b) {
        a.remote = b;
        b.remote = a;
        a.stateChanged();
        b.stateChanged();
    }

    public void close() {
        DataChannel peer = remote;
        if (peer != null) {
            remote = null;
            peer.remote = null;
            stateChanged();
            peer.stateChanged();
        }
    }

    public void dispose() {
        close();
        observer = null;
    }

    private void stateChanged() {
        Observer o = observer;
        if (o != null)
            o.onStateChange();
    }
}
