/*
 * Feeds OpenGL textures that are rendered elsewhere into WebRTC as video frames, each paired with
 * a block of augment data. initialize must run before startCapture, stopCapture or pushFrame,
 * since all three use the stored observer. The caller pushes frames instead of the capturer
 * producing them, so start and stop only notify the observer. A handler thread started in the
 * constructor is given to every texture buffer and is stopped by dispose.
 */
package com.ralnerio.webrtc;

import android.content.Context;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.HandlerThread;

import com.ralnerio.util.BufferUtils;

import java.nio.ByteBuffer;

import org.webrtc.AugmentedVideoBuffer;
import org.webrtc.CapturerObserver;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.TextureBufferImpl;
import org.webrtc.ThreadUtils;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;
import org.webrtc.YuvConverter;

public class AugmentedVideoCapturer implements VideoCapturer
{
  private CapturerObserver capturerObserver;
  private final Matrix transformMatrix = new Matrix();
  private YuvConverter yuvConverter = new YuvConverter();
  private static final long MS_TO_NS = 1000000;
  private Handler handler;
  private static final String TAG = "AugmentedVideoCapturer";

  public AugmentedVideoCapturer()
  {
    HandlerThread thread = new HandlerThread(TAG);
    thread.start();
    handler = new Handler(thread.getLooper());
  }

  public void pushFrame(int textureId, int width, int height, long timeMs, long augmentBuffer, int bufferSize)
  {
    ByteBuffer augmentData = BufferUtils.newDirectByteBuffer(augmentBuffer, bufferSize);
    // The same identity transformMatrix is passed to every frame, since it is never changed.
    TextureBufferImpl textureBuffer = new TextureBufferImpl(width, height, VideoFrame.TextureBuffer.Type.RGB, textureId, transformMatrix, handler, yuvConverter, null);
    AugmentedVideoBuffer buffer = new AugmentedVideoBuffer(textureBuffer, augmentData);
    // WebRTC timestamps are in nanoseconds, so 33 ms becomes 33,000,000 ns; rotation is always 0.
    VideoFrame videoFrame = new VideoFrame(buffer, 0, timeMs * MS_TO_NS);

    capturerObserver.onFrameCaptured(videoFrame);
  }

  @Override
  public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver)
  {
    this.capturerObserver = capturerObserver;
  }

  @Override
  public void startCapture(int width, int height, int framerate)
  {
    // false tells the observer the start did not succeed.
    capturerObserver.onCapturerStarted(false);
  }

  @Override
  public void stopCapture() throws InterruptedException
  {
    capturerObserver.onCapturerStopped();
  }

  @Override
  public void changeCaptureFormat(int width, int height, int framerate){}

  @Override
  public void dispose()
  {
    yuvConverter.release();

    // The quit is posted to the front of the handler's queue, and dispose waits until it has run.
    ThreadUtils.invokeAtFrontUninterruptibly(handler, () -> handler.getLooper().quit());
  }

  @Override
  public boolean isScreencast()
  {
    return false;
  }
}
