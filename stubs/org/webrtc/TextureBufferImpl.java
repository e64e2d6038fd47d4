package org.webrtc;

import android.graphics.Matrix;
import android.os.Handler;

/**
 * Stand-in for the WebRTC engine's TextureBufferImpl (the engine is not rebuilt here): a GL
 * texture with its size and transform, reference counted. Crops share the texture and adjust the
 * transform; with no GL renderer here, the pixels cannot be read back as I420.
 */
public class TextureBufferImpl implements VideoFrame.TextureBuffer {
    private final int width;
    private final int height;
    private final Type type;
    private final int id;
    private final Matrix transformMatrix;
    private final Handler toI420Handler;
    private final YuvConverter yuvConverter;
    private final RefCountDelegate refCountDelegate;

    public TextureBufferImpl(int width, int height, Type type, int id, Matrix transformMatrix,
                             Handler toI420Handler, YuvConverter yuvConverter, Runnable releaseCallback) {
        this.width = width;
        this.height = height;
        this.type = type;
        this.id = id;
        this.transformMatrix = transformMatrix;
        this.toI420Handler = toI420Handler;
        this.yuvConverter = yuvConverter;
        this.refCountDelegate = new RefCountDelegate(releaseCallback);
    }

    @Override
    public int getBufferType() {
        return VideoFrame.BufferType.Texture.intType;
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public int getTextureId() {
        return id;
    }

    @Override
    public Matrix getTransformMatrix() {
        return transformMatrix;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public VideoFrame.I420Buffer toI420() {
        throw new UnsupportedOperationException("No GL renderer in this stand-in to read the texture");
    }

    @Override
    public void retain() {
        refCountDelegate.retain();
    }

    @Override
    public void release() {
        refCountDelegate.release();
    }

    /**
     * The crop holds a reference to this buffer until it is released itself.
     */
    @Override
    public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
        Matrix cropMatrix = new Matrix(transformMatrix);
        // Texture coordinates run bottom-up.
        cropMatrix.preTranslate(cropX / (float) width, (height - cropY - cropHeight) / (float) height);
        cropMatrix.preScale(cropWidth / (float) width, cropHeight / (float) height);
        retain();
        return new TextureBufferImpl(scaleWidth, scaleHeight, type, id, cropMatrix, toI420Handler, yuvConverter, this::release);
    }
}
