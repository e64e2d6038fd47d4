package com.ralnerio.webrtc;

import android.graphics.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.ralnerio.util.ByteWrapper;

import java.nio.ByteBuffer;

import org.webrtc.EglBase;
import org.webrtc.GlRectDrawer;
import org.webrtc.RendererCommon;
import org.webrtc.ThreadUtils;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/* This VideoSink draws incoming texture frames onto a Surface supplied through setTexture.
   If augmented data is included with the frame, it is handed back as well. All work runs
   on an internal handler thread; texture size changes and rendered data are passed to the
   UnityVideoSink interface.
 */
public class AugmentedVideoSink implements VideoSink
{
    private EglBase eglBase;
    private GlRectDrawer rectDrawer;
    private Surface surface;
    private UnityVideoSink sink;
    /**
     * Read and written only on the handler thread, so it needs no locking.
     */
    private boolean isQuitting = false;

    private Handler handler;

    public interface UnityVideoSink
    {
        void onFrame(ByteWrapper wrapper);
        void requestTextureChange(AugmentedVideoSink augmentedVideoSink, int width, int height);
    }

    public AugmentedVideoSink(UnityVideoSink sink)
    {
        this.sink = sink;

        HandlerThread thread = new HandlerThread("AugmentedVideoSink");
        thread.start();
        handler = new Handler(thread.getLooper());

        EglBase.Context root = UnityEGLUtils.getRootEglBase().getEglBaseContext();

        // Blocks until the drawer and context exist, so later tasks never see them null. The new
        // context shares objects with the root context.
        ThreadUtils.invokeAtFrontUninterruptibly(handler, () ->
        {
            // Create the drawer and EGL context on the handler thread.
            this.rectDrawer = new GlRectDrawer();
            this.eglBase = EglBase.create(root);
        });
    }

    public void release()
    {
        ThreadUtils.invokeAtFrontUninterruptibly(handler, () ->
        {
            // Set first so that frame or surface tasks still queued behind this one return early.
            // quitSafely lets those queued tasks run, so their callers stop waiting.
            isQuitting = true;
            rectDrawer.release();
            eglBase.release();
            handler.getLooper().quitSafely();
        });
    }

    @Override
    public void onFrame(VideoFrame videoFrame)
    {
        // Runs ahead of queued work and blocks the caller until the frame is drawn or skipped.
        ThreadUtils.invokeAtFrontUninterruptibly(handler, () ->
        {
            if (isQuitting)
            {
                return;
            }

            VideoFrame.Buffer buffer = videoFrame.getBuffer();
            byte[] byteData = null;

            if(buffer instanceof VideoFrame.AugmentedBuffer)
            {
                VideoFrame.AugmentedBuffer augmentedBuffer = (VideoFrame.AugmentedBuffer)buffer;
                ByteBuffer byteBuffer = augmentedBuffer.getAugmentData();
                // The augment data is copied out before the buffer is unwrapped to its pixel
                // buffer. byteData stays null when the frame carries none.
                byteData = new byte[byteBuffer.remaining()];
                byteBuffer.get(byteData);

                buffer = augmentedBuffer.getPixelBuffer();
            }

            // A texture change is requested on every frame, even before any surface is set.
            int videoWidth = buffer.getWidth();
            int videoHeight = buffer.getHeight();

            // Request a texture matching the frame dimensions
            sink.requestTextureChange(this, videoWidth, videoHeight);

            if (surface != null && eglBase.hasSurface())
            {
                // Only texture buffers can be drawn; any other buffer type fails this cast.
                final VideoFrame.TextureBuffer textureBuffer = (VideoFrame.TextureBuffer) buffer;

                Matrix drawMatrix = new Matrix(textureBuffer.getTransformMatrix());
                float[] androidMatrix = RendererCommon.convertMatrixFromAndroidGraphicsMatrix(drawMatrix);

                this.rectDrawer.drawOes(textureBuffer.getTextureId(), androidMatrix, videoWidth, videoHeight,
                        0, 0, videoWidth, videoHeight);

                // Data is handed on only after the frame is presented, and not at all while there
                // is no surface.
                this.eglBase.swapBuffers();

                sink.onFrame(new ByteWrapper(byteData));
            }
        });
    }

    public void setTexture(Surface texture)
    {
        ThreadUtils.invokeAtFrontUninterruptibly(handler, () ->
        {
            if (isQuitting)
            {
                return;
            }

            // Setting the same surface again does nothing.
            if (this.surface != texture)
            {
                this.surface = texture;

                // An EglBase holds one surface, so the old one is released before the new one is
                // created and made current.
                if (this.eglBase.hasSurface())
                {
                    this.eglBase.releaseSurface();
                }

                this.eglBase.createSurface(texture);
                this.eglBase.makeCurrent();
            }
        });
    }
}
