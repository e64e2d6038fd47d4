package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the WebRTC engine's MediaConstraints (the engine is not rebuilt here). The
 * stand-in's offers and answers always carry every track, so it reads none of them.
 */
public class MediaConstraints {
    public static class KeyValuePair {
        public KeyValuePair(String key, String value) {
        }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();
}
