package org.webrtc;

import android.graphics.Matrix;

import java.nio.ByteBuffer;

/**
 * Stand-in for the WebRTC engine's VideoFrame (the engine is not rebuilt here): a buffer, and the
 * buffer interfaces of the project's WebRTC build, augmented buffers included.
 */
public class VideoFrame {
    public enum BufferType {
        Texture(0),
        Augmented(1);

        public final int intType;

        BufferType(int intType) {
            this.intType = intType;
        }
    }

    public interface Buffer {
        int getBufferType();

        int getWidth();

        int getHeight();

        I420Buffer toI420();

        void retain();

        void release();

        Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight);
    }

    public interface I420Buffer extends Buffer {
    }

    public interface TextureBuffer extends Buffer {
        enum Type {
            OES,
            RGB
        }

        Type getType();

        int getTextureId();

        Matrix getTransformMatrix();
    }

    public interface AugmentedBuffer extends TextureBuffer {
        Buffer getPixelBuffer();

        ByteBuffer getAugmentData();
    }

    private final Buffer buffer;

    /**
     * Nothing here reads the rotation or the capture time.
     */
    public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
        this.buffer = buffer;
    }

    public Buffer getBuffer() {
        return buffer;
    }
}
