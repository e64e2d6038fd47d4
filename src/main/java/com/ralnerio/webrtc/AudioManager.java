package com.ralnerio.webrtc;

import android.content.Context;
import android.util.Log;

/**
 * Puts the device's audio in call mode: voice-call stream focus, MODE_IN_COMMUNICATION and the
 * speakerphone unless a wired headset is plugged in.
 */
public class AudioManager {
    private static final String TAG = "AudioManager";

    private final android.media.AudioManager audioManager;

    public AudioManager(Context context) {
        audioManager = (android.media.AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void start() {
        audioManager.requestAudioFocus(null, android.media.AudioManager.STREAM_VOICE_CALL,
                android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        audioManager.setMode(android.media.AudioManager.MODE_IN_COMMUNICATION);
        boolean speaker = !audioManager.isWiredHeadsetOn();
        audioManager.setSpeakerphoneOn(speaker);
        Log.d(TAG, "Call audio started, speakerphone: " + speaker);
    }
}
