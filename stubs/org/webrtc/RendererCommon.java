package org.webrtc;

import android.graphics.Matrix;

/**
 * Stand-in for the WebRTC engine's RendererCommon (the engine is not rebuilt here): the matrix
 * conversion that renderers use.
 */
public class RendererCommon {
    /**
     * Turns a 3x3 android.graphics.Matrix into the 4x4 column-major matrix GL shaders take: x, y and
     * the projective row keep their places and z passes through.
     */
    public static float[] convertMatrixFromAndroidGraphicsMatrix(Matrix matrix) {
        float[] v = new float[9];
        matrix.getValues(v);
        return new float[] {
                v[0], v[3], 0, v[6],
                v[1], v[4], 0, v[7],
                0, 0, 1, 0,
                v[2], v[5], 0, v[8]};
    }
}
