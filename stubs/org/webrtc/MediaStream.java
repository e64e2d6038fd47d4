package org.webrtc;

/**
 * Stand-in for the WebRTC engine's MediaStream (the engine is not rebuilt here). Tracks are
 * delivered through onTrack, so no stream is ever handed out.
 */
public class MediaStream {
}
