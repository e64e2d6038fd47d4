package com.ralnerio.ScopeEncoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.os.Bundle;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Encodes the RGBA pixels of a GL texture to H.264. It must run on a thread with a current GLES
 * context. The codec is configured lazily on the first frame, and a GOP change reconfigures it on
 * the next one.
 */
public class NativeTextureEncoder {

    private static final String TAG = "NativeTextureEncoder";
    private static final String MIME_TYPE = "video/avc";
    private static final int FRAME_RATE = 30;

    private MediaCodec encoder;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

    private final int outputWidth;
    private final int outputHeight;
    private int bitrate;
    /**
     * Seconds between key frames (MediaFormat.KEY_I_FRAME_INTERVAL).
     */
    private int gop = 1;

    private boolean encoderConfigured = false;
    private final int[] framebuffer = new int[1];
    private final ByteBuffer rgbaPixels;
    private final byte[] yuvFrame;

    /**
     * Everything the codec gave out for the last offered frame: codec config and/or the frame.
     */
    private final ByteArrayOutputStream lastOutput = new ByteArrayOutputStream();
    private boolean lastOutputIncludesFrame;
    private boolean lastFrameImportant;
    private int lastEncodedPresentationTimestamp;

    /**
     * Microseconds, so each dequeue waits at most 2 ms.
     */
    private final long timeoutUs = 2000;

    /**
     * Timestamps are multiplied by 1000 when queued and divided by 1000 when read back, as in
     * AndroidDecoder.
     */
    private static final int TIMESTAMP_MULTIPLIER = 1000;

    public NativeTextureEncoder(int width, int height) {
        outputWidth = width;
        outputHeight = height;
        rgbaPixels = ByteBuffer.allocateDirect(width * height * 4);
        yuvFrame = new byte[width * height * 3 / 2];

        try {
            encoder = MediaCodec.createEncoderByType(MIME_TYPE);
        } catch (Exception e) {
            Log.e(TAG, "Failed to initialize MediaCodec encoder.", e);
        }
    }

    public int getOutputWidth() {
        return outputWidth;
    }

    public int getOutputHeight() {
        return outputHeight;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
        if (encoderConfigured) {
            Bundle params = new Bundle();
            params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitrate);
            encoder.setParameters(params);
        }
    }

    public void setGOP(int gop) {
        this.gop = gop;
        // The I-frame interval can only be set by configure, so the next frame reconfigures.
        if (encoderConfigured) {
            encoder.stop();
            encoderConfigured = false;
        }
    }

    public void requestKeyFrame() {
        // Before configure there is nothing to ask: the first frame is a key frame anyway.
        if (encoderConfigured) {
            Bundle params = new Bundle();
            params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            encoder.setParameters(params);
        }
    }

    public void offerEncoder(int texture, int timestamp) {
        try {
            encodeTexture(texture, timestamp);
        } catch (IllegalStateException e) {
            //encoder exception, restart on the next frame
            Log.e(TAG, "Encoder exception", e);
            encoder.reset();
            encoderConfigured = false;
        }
    }

    private void encodeTexture(int texture, int timestamp) {
        if (!encoderConfigured) {
            MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, outputWidth, outputHeight);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, gop);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            encoderConfigured = true;
        }

        readTexture(texture);

        // If no input buffer frees up within 2 ms, this frame is dropped.
        int inputBufferIndex = encoder.dequeueInputBuffer(timeoutUs);
        if (inputBufferIndex >= 0) {
            ByteBuffer inputBuffer = encoder.getInputBuffer(inputBufferIndex);
            inputBuffer.clear();
            inputBuffer.put(yuvFrame);
            encoder.queueInputBuffer(inputBufferIndex, 0, yuvFrame.length, (long) timestamp * TIMESTAMP_MULTIPLIER, 0);
        }

        lastOutput.reset();
        lastOutputIncludesFrame = false;
        lastFrameImportant = false;
        while (true) {
            int outputBufferIndex = encoder.dequeueOutputBuffer(info, timeoutUs);
            if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER)
                break;
            // Format or buffer changes carry no data.
            if (outputBufferIndex < 0)
                continue;

            byte[] data = new byte[info.size];
            ByteBuffer outputBuffer = encoder.getOutputBuffer(outputBufferIndex);
            outputBuffer.position(info.offset);
            outputBuffer.get(data);
            lastOutput.write(data, 0, data.length);

            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                lastOutputIncludesFrame = true;
                lastEncodedPresentationTimestamp = (int) (info.presentationTimeUs / TIMESTAMP_MULTIPLIER);
            }
            if ((info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0)
                lastFrameImportant = true;

            encoder.releaseOutputBuffer(outputBufferIndex, false);
        }
    }

    /**
     * Reads the texture through a framebuffer and converts it to the codec's YUV 4:2:0 planar
     * input. GL rows run bottom-up, so they are flipped.
     */
    private void readTexture(int texture) {
        if (framebuffer[0] == 0)
            GLES20.glGenFramebuffers(1, framebuffer, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture, 0);
        rgbaPixels.clear();
        GLES20.glReadPixels(0, 0, outputWidth, outputHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgbaPixels);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        int uIndex = outputWidth * outputHeight;
        int vIndex = uIndex + uIndex / 4;
        for (int y = 0; y < outputHeight; y++) {
            int row = (outputHeight - 1 - y) * outputWidth * 4;
            for (int x = 0; x < outputWidth; x++) {
                int r = rgbaPixels.get(row + x * 4) & 0xFF;
                int g = rgbaPixels.get(row + x * 4 + 1) & 0xFF;
                int b = rgbaPixels.get(row + x * 4 + 2) & 0xFF;
                yuvFrame[y * outputWidth + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((y & 1) == 0 && (x & 1) == 0) {
                    yuvFrame[uIndex++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuvFrame[vIndex++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
    }

    /**
     * Copies the last output into buffer, which then holds it between position and limit.
     */
    public void getEncodedFrame(ByteBuffer buffer) {
        buffer.clear();
        buffer.put(lastOutput.toByteArray());
        buffer.flip();
    }

    public boolean isLastFrameImportant() {
        return lastFrameImportant;
    }

    public int lastEncodedPresentationTimestamp() {
        return lastEncodedPresentationTimestamp;
    }

    /**
     * False when the last output was codec config (SPS/PPS) only, or empty.
     */
    public boolean getLastOutputIncludesFrame() {
        return lastOutputIncludesFrame;
    }

    public void close() {
        // Stop and release failures are only logged.
        try {
            encoder.stop();
            encoder.release();
        } catch (IllegalStateException e) {
            Log.e(TAG, "close IllegalStateException", e);
        }
        if (framebuffer[0] != 0)
            GLES20.glDeleteFramebuffers(1, framebuffer, 0);
    }
}
