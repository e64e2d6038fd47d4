package com.ralnerio.webrtc;

import android.content.Context;

import java.util.ArrayList;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * Builds WebRTC's factory on the shared root EGL context, so its video codecs share textures with
 * Unity, and makes the connections, sources and tracks of PeerConnectionClient. Unity creates it
 * with its activity.
 */
public class PeerConnectionFactory {
    private final Context context;
    private final EglBase.Context eglContext;
    private final org.webrtc.PeerConnectionFactory factory;
    private int trackCount = 0;

    public PeerConnectionFactory(Context context) {
        this.context = context.getApplicationContext();
        org.webrtc.PeerConnectionFactory.initialize(
                org.webrtc.PeerConnectionFactory.InitializationOptions.builder(this.context).createInitializationOptions());
        eglContext = UnityEGLUtils.getRootEglBase().getEglBaseContext();
        factory = org.webrtc.PeerConnectionFactory.builder()
                .setVideoEncoderFactory(new DefaultVideoEncoderFactory(eglContext, true, true))
                .setVideoDecoderFactory(new DefaultVideoDecoderFactory(eglContext))
                .createPeerConnectionFactory();
    }

    public PeerConnection createPeerConnection(PeerConnection.Observer observer) {
        return factory.createPeerConnection(new ArrayList<>(), observer);
    }

    public AudioSource createAudioSource() {
        return factory.createAudioSource(new MediaConstraints());
    }

    public AudioTrack createAudioTrack(AudioSource source) {
        return factory.createAudioTrack("audio" + trackCount++, source);
    }

    /**
     * The capturer is initialised here with the source's observer, so its frames reach the source.
     */
    public VideoSource createVideoSource(VideoCapturer capturer) {
        VideoSource source = factory.createVideoSource(capturer.isScreencast());
        capturer.initialize(SurfaceTextureHelper.create("CaptureThread", eglContext), context, source.getCapturerObserver());
        return source;
    }

    public VideoTrack createVideoTrack(VideoSource source) {
        return factory.createVideoTrack("video" + trackCount++, source);
    }
}
