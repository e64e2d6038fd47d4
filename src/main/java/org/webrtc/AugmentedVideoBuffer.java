/*
 * Pairs a GPU texture frame with a byte buffer of extra data so that both travel as one video
 * frame buffer. Size, texture id, texture type, transform matrix and I420 conversion all forward
 * to the wrapped texture buffer, while retain and release go through a reference counter.
 */
package org.webrtc;

import android.graphics.Matrix;

import java.nio.ByteBuffer;

public class AugmentedVideoBuffer implements VideoFrame.AugmentedBuffer {
  private VideoFrame.TextureBuffer pixelBuffer;
  private ByteBuffer augmentedBytes;
  private final RefCountDelegate refCountDelegate;

  public AugmentedVideoBuffer(VideoFrame.TextureBuffer pixelBuffer, ByteBuffer augmentedBytes) {
    this.pixelBuffer = pixelBuffer;
    this.augmentedBytes = augmentedBytes;
    // The lambda captures the constructor argument, so only the texture buffer is released when
    // the count reaches zero; the byte buffer is left to its other holders.
    refCountDelegate = new RefCountDelegate(() -> {
        pixelBuffer.release();
    });
  }
  @Override
  public int getWidth() {
    return pixelBuffer.getWidth();
  }

  @Override
  public int getHeight() {
    return pixelBuffer.getHeight();
  }

  @Override
  public int getBufferType() {
    return VideoFrame.BufferType.Augmented.intType;
  }

  @Override
  public VideoFrame.I420Buffer toI420() {
    return pixelBuffer.toI420();
  }

  @Override
  public void retain() {
    refCountDelegate.retain();
  }

  @Override
  public void release() {
    refCountDelegate.release();
  }

  @Override
  public VideoFrame.Buffer cropAndScale(
      int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
    // The cast requires the wrapped buffer's crop to yield a texture buffer, and the new wrapper
    // shares this one's byte buffer.
    VideoFrame.TextureBuffer buffer = (VideoFrame.TextureBuffer) pixelBuffer.cropAndScale(cropX, cropY, cropWidth, cropHeight, scaleWidth, scaleHeight);
    return new AugmentedVideoBuffer(buffer, augmentedBytes);
  }

  @Override
  public VideoFrame.Buffer getPixelBuffer() {
    return pixelBuffer;
  }

  @Override
  public ByteBuffer getAugmentData() {
    return augmentedBytes;
  }

  @Override
  public VideoFrame.TextureBuffer.Type getType() {
    return this.pixelBuffer.getType();
  }

  @Override
  public int getTextureId() {
    return this.pixelBuffer.getTextureId();
  }

  @Override
  public Matrix getTransformMatrix() {
    return this.pixelBuffer.getTransformMatrix();
  }
}
