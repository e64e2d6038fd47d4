package com.ralnerio;

import android.util.Log;
import android.view.Surface;

import com.ralnerio.ScopeDecoder.AndroidDecoder;
import com.ralnerio.ScopeDecoder.IDecoder;
import com.ralnerio.ScopeEncoder.NativeTextureEncoder;
import com.ralnerio.util.BufferUtils;

import java.nio.ByteBuffer;

//Encodes and decodes video on android for the native side
public class NativeVideoCodec {

    /**
     * Encodes frames from OpenGL textures and decodes frames onto a Surface. Both codecs are
     * created lazily and rebuilt whenever the frame size changes.
     */
    private static final String LOG_TAG = "NativeVideoCodec";

    public NativeVideoCodec() {
    }

    protected int _bitrate = 150000;
    protected NativeTextureEncoder nativeTextureEncoder;

    private IDecoder decoder;

    /**
     * Reuses the current decoder while its output size matches. A different width or height
     * releases the old decoder before an AndroidDecoder of the new size is built.
     */
    private IDecoder getDecoder(int width, int height) {
        if (decoder == null || decoder.getOutputHeight() != height || decoder.getOutputWidth() != width) {
            if (decoder != null)
                decoder.release();
            Log.d("Unity", "Using MediaCodec");
            decoder = new AndroidDecoder(width, height);
        }
        return decoder;
    }

    //Decodes the encoded buffer at encodedBufferPtr of length size into the Surface
    //renderSurface
    public int decodeImageNativeTexture(long encodedBufferPtr, int size, int width, int height, int presentationTimestamp, Surface renderSurface) {
        ByteBuffer encodedBuffer = BufferUtils.newDirectByteBuffer(encodedBufferPtr, size);

        // Returns 1 when the decoder reports the frame drawn to renderSurface, 0 otherwise.
        if (getDecoder(width, height).decodeFrameToSurface(encodedBuffer, size, presentationTimestamp, renderSurface))
            return 1;
        else
            return 0;
    }

    public int getLastDecodedPresentationTimestamp() {
        // 0 before the first decode and after stop().
        return decoder != null ? decoder.getLastDecodedPresentationTimestamp() : 0;
    }

    public void requestKeyFrame() {
        if (this.nativeTextureEncoder != null)
            this.nativeTextureEncoder.requestKeyFrame();
    }

    //texture: is a openGL texture object where video frame is stored.
    //width, height: width and height of the video frame.
    //timestamp: timestamp of the video frame passed on to the encoder
    public void encodeTexture(int texture, int width, int height, int timestamp) {
        // A size change closes the old encoder before creating a new one. The new encoder gets
        // _bitrate, so a bitrate set earlier carries over.
        if (this.nativeTextureEncoder == null || this.nativeTextureEncoder.getOutputWidth() != width || this.nativeTextureEncoder.getOutputHeight() != height) {
            if (this.nativeTextureEncoder != null) {
                this.nativeTextureEncoder.close();
            }

            this.nativeTextureEncoder = new NativeTextureEncoder(width, height);
            nativeTextureEncoder.setBitrate(this._bitrate);
        }

        nativeTextureEncoder.offerEncoder(texture, timestamp);
    }

    public int getEncodedFrame(long encodedBufferPtr, int size){
        if (this.nativeTextureEncoder != null) {
            try {
                ByteBuffer buffer = BufferUtils.newDirectByteBuffer(encodedBufferPtr, size);
                this.nativeTextureEncoder.getEncodedFrame(buffer);
                // Reports how many bytes remain in the buffer after the encoder wrote into it. 0
                // when no encoder exists or the buffer setup throws IllegalStateException.
                return buffer.remaining();
            } catch (IllegalStateException e) {
                Log.e(LOG_TAG, "Reflection Problems while setting up pinned buffer for encoded pixels: " + e.getMessage() + ": " + Log.getStackTraceString(e));
                return 0;
            }
        }
        return 0;
    }

    //Sets the GOP of the current encoder.
    public void setGOP(int GOP) {
        // No-op without an encoder. The value is not stored, so it must be set again after
        // encodeTexture creates a new encoder.
        if (this.nativeTextureEncoder != null)
            this.nativeTextureEncoder.setGOP(GOP);
    }

    //Sets the bitrate for the native texture encoder, also used for encoders created later.
    public void setBitrate(int bitrate) {
        this._bitrate = bitrate;

        if (this.nativeTextureEncoder != null)
            this.nativeTextureEncoder.setBitrate(bitrate);
    }

    //Stops the current encoding session.
    public void stop() {
        // Releases both codecs. The next encode or decode call builds fresh ones.
        if (this.nativeTextureEncoder != null) {
            this.nativeTextureEncoder.close();
            this.nativeTextureEncoder = null;
        }
        if (decoder != null) {
            decoder.release();
            decoder = null;
        }
    }

    //Returns whether the encoder reports the last frame as important
    public boolean IsLastFrameImportant() {
        if (this.nativeTextureEncoder != null) {
            return this.nativeTextureEncoder.isLastFrameImportant();
        }

        return false;
    }

    public int getLastEncodedPresentationTimestamp() {
        if (this.nativeTextureEncoder != null)
            return nativeTextureEncoder.lastEncodedPresentationTimestamp();

        return 0;
    }

    public boolean getLastOutputIncludesFrame() {
        // true when no encoder exists.
        return this.nativeTextureEncoder != null ? this.nativeTextureEncoder.getLastOutputIncludesFrame() : true;
    }

}
