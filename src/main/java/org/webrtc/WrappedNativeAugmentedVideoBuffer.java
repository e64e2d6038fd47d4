/*
 * Wraps a texture frame and a byte buffer of extra data as one video frame buffer, in the same way
 * as the other class here. Geometry, texture queries and I420 conversion go to the wrapped texture
 * buffer, and reference counting releases that buffer when the count falls to zero.
 */
package org.webrtc;

import android.graphics.Matrix;

import java.nio.ByteBuffer;

public class WrappedNativeAugmentedVideoBuffer implements VideoFrame.AugmentedBuffer {
  private VideoFrame.TextureBuffer pixelBuffer;
  private ByteBuffer augmentedBytes;
  private final RefCountDelegate refCountDelegate;

  public WrappedNativeAugmentedVideoBuffer(VideoFrame.TextureBuffer pixelBuffer, ByteBuffer augmentedBytes) {
    this.pixelBuffer = pixelBuffer;
    this.augmentedBytes = augmentedBytes;
    // Releases only the texture buffer that was passed in; the byte buffer is not touched when the
    // count reaches zero.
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
    // A crop returns an AugmentedVideoBuffer rather than this class. It holds the cropped texture
    // buffer and the same byte buffer, so calls on the result follow that class, whose code
    // matches this one.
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
