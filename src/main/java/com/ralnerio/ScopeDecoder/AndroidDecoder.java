package com.ralnerio.ScopeDecoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * Decodes H.264 frames onto a Surface. The codec is configured lazily on the first non-empty
 * frame; a decoder error replaces it with a fresh unconfigured one, and release() frees it.
 */
public class AndroidDecoder implements IDecoder {

    private static final String TAG = "AndroidDecoder";
    private static final boolean DEBUG = false;
    private static final String MIME_TYPE = "video/avc";

    private MediaCodec decoder;
    private MediaCodec.BufferInfo info;
    private ByteBuffer[] inputBuffers;
    private Surface targetSurface;

    private int outputWidth;
    private int outputHeight;

    private boolean decoderConfigured = false;
    boolean decoderEnabled = false;
    private int lastDecodedPresentationTimestamp;

    /**
     * Microseconds, so each dequeue waits at most 2 ms.
     */
    private final long timeoutUs = 2000;

    /**
     * Timestamps are multiplied by 1000 when queued and divided by 1000 when read back. A
     * timestamp of 33 enters the codec as 33000 and returns as 33.
     */
    private static final int TIMESTAMP_MULTIPLIER = 1000;

    public AndroidDecoder(int width, int height) {
        info = new MediaCodec.BufferInfo();
        outputWidth = width;
        outputHeight = height;

        createDecoder();
    }

    private void createDecoder() {
        try {
            decoder = MediaCodec.createDecoderByType(MIME_TYPE);
        } catch (Exception e) {
            Log.e(TAG, "Failed to initialize MediaCodec decoder.", e);
        }
    }

    @Override
    public int getOutputWidth() {
        return outputWidth;
    }

    @Override
    public int getOutputHeight() {
        return outputHeight;
    }

    @Override
    public int getLastDecodedPresentationTimestamp() {
        return lastDecodedPresentationTimestamp;
    }

    @Override
    public boolean decodeFrameToSurface(ByteBuffer frame, int length, int presentationTimestamp, Surface surface) {
        // The surface is only used when the codec is configured. A different surface passed later
        // has no effect until release() forces a reconfigure.
        targetSurface = surface;
        // An IllegalStateException recreates the codec so the next call starts clean. Any
        // exception makes this return false.
        try {
            return decodeH264(frame, length, presentationTimestamp);
        } catch (IllegalStateException e) {
            //decoder exception, restart
            release();
            createDecoder();
        } catch (Exception e) {
            Log.e(TAG, "Error", e);
        }

        return false;
    }

    private boolean decodeH264(ByteBuffer buffer, int length, int presentationTime) {

        // An empty or negative length counts as success and never touches the codec.
        if (length <= 0) {
            return true;
        }

        if (!decoderConfigured) {
            // initializing decoder to receive and decode SPS/PPS NALU-s.
            MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, outputWidth, outputHeight);
            decoder.configure(format, targetSurface, null, 0);
            decoder.start();
            // get the input byte buffer that should be filled with nal units and passed to 'queueInputBuffer'.
            inputBuffers = decoder.getInputBuffers();
            decoderConfigured = true;
        }

        // If no input buffer frees up within 2 ms, this frame is dropped. Output is still drained
        // and true is returned.
        int inputBufferIndex = decoder.dequeueInputBuffer(timeoutUs);
        ByteBuffer inputBuffer = null;
        if (inputBufferIndex >= 0) {
            // got access to our dedicated empty buffer for storing incoming byte buffer.
            inputBuffer = inputBuffers[inputBufferIndex];
            inputBuffer.clear();
            // copy the incoming frame into the empty buffer that will be queued to decoder.
            inputBuffer.put(buffer);
            // The size passed is length, while put() copies all of the frame's remaining bytes.
            // These two must agree.
            decoder.queueInputBuffer(inputBufferIndex, 0, length, (long) presentationTime * TIMESTAMP_MULTIPLIER, 0);
        }

        try {
            int outputBufferIndex = decoder.dequeueOutputBuffer(info, timeoutUs);
            // At most one output buffer is drained per call. Negative indices, such as try-again
            // or format-change codes, are skipped.
            if (outputBufferIndex >= 0 && info.size > 0) {
                lastDecodedPresentationTimestamp = (int) (info.presentationTimeUs / TIMESTAMP_MULTIPLIER);

                // release the output buffer and render it to the target surface.
                decoder.releaseOutputBuffer(outputBufferIndex, true);
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "Decoder exception", e);
            // Output errors only clear the flag here. The codec is not released, so later calls
            // keep using it.
            decoderEnabled = false;
        }

        return true;
    }

    @Override
    public void release() {
        // Stop and release failures are only logged.
        try {
            decoder.stop();
            decoder.release();
        } catch (IllegalStateException e) {
            Log.e(TAG, "release IllegalStateException", e);
        }
        decoderEnabled = false;
        // Cleared so the next non-empty frame configures a new codec with the stored surface.
        decoderConfigured = false;
        lastDecodedPresentationTimestamp = 0;
    }
}
