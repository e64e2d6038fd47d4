/*
 * Contract for a decoder that draws frames onto a Surface and reports its output size and last
 * decoded timestamp.
 */
package com.ralnerio.ScopeDecoder;

import android.view.Surface;

import java.nio.ByteBuffer;

public interface IDecoder {
    int getOutputWidth();

    int getOutputHeight();

    int getLastDecodedPresentationTimestamp();

    boolean decodeFrameToSurface(ByteBuffer incomingBuffer, int length, int presentationTimestamp, Surface surface);

    void release();
}
