/*
 * Uploads RGB byte frames into a GL texture whose ID is created elsewhere, replacing the whole
 * image on each call; the class never deletes the ID.
 */
package com.ralnerio.ScopeDecoder;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;

public class Texture {

    private final int textureId;
    private final int width;
    private final int height;

    public Texture(int textureId, int width, int height) {
        super();
        this.textureId = textureId;
        this.width = width;
        this.height = height;
    }

    /**
     * Must run on a thread with a current GL context, and the array must hold width × height × 3
     * bytes.
     */
    public void updateTexture(final byte rgbBuffer[]) {
        if (rgbBuffer == null) {
            Log.e("RemoteAR", "Texture.updateTexture(): rgbBuffer is null");
            return;
        }

        ByteBuffer rgbByteBuffer = ByteBuffer.wrap(rgbBuffer);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // Rows are tightly packed: at width 5 a row is 15 bytes, which the default alignment of 4
        // would read as 16.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, width, height, 0, GLES20.GL_RGB,
                GLES20.GL_UNSIGNED_BYTE, rgbByteBuffer);

        // Linear filtering for both directions means the texture can be sampled without mipmaps.
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
    }

    public int getId() {
        return textureId;
    }
}
