package org.webrtc;

/**
 * Stand-in for the WebRTC engine's DefaultVideoDecoderFactory (the engine is not rebuilt here):
 * the stand-in passes frames uncompressed, so there is no decoder to make.
 */
public class DefaultVideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
