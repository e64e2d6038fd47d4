package org.webrtc;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the WebRTC engine's RefCountDelegate (the engine is not rebuilt here): starts at
 * one reference and runs the release callback once, when the count reaches zero.
 */
public class RefCountDelegate {
    private final AtomicInteger refCount = new AtomicInteger(1);
    private final Runnable releaseCallback;

    public RefCountDelegate(Runnable releaseCallback) {
        this.releaseCallback = releaseCallback;
    }

    public void retain() {
        if (refCount.incrementAndGet() < 2)
            throw new IllegalStateException("retain() called on an object with refcount < 1");
    }

    public void release() {
        int count = refCount.decrementAndGet();
        if (count < 0)
            throw new IllegalStateException("release() called on an object with refcount < 1");
        if (count == 0 && releaseCallback != null)
            releaseCallback.run();
    }
}
