package org.webrtc;

/**
 * Stand-in for the WebRTC engine's DefaultVideoEncoderFactory (the engine is not rebuilt here):
 * the stand-in passes frames uncompressed, so there is no encoder to make.
 */
public class DefaultVideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
    }
}
