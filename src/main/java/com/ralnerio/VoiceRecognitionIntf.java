package com.ralnerio;

import android.app.Activity;

/**
 * The methods are package-private, so only classes in com.ralnerio can implement them.
 */
public abstract class VoiceRecognitionIntf {
    abstract void start(Activity rootActivity, String callbackObject);

    abstract void RegisterCallback(String callbackObject);

    abstract boolean isSpeechRecognitionEnabled();
}
