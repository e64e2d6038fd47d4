package com.ralnerio;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.speech.SpeechRecognizer;

public class VoiceTTSSupportVerifier {
    /**
     * Returns true only if a speech recognition service is installed and all four classes load
     * through the PackageManager's class loader. Any one missing gives false.
     */
    public static boolean voiceInstalled(Activity rootActivity){
        boolean voiceInstalled = false;
        String[] classesToCheck = {
                "android.speech.RecognitionListener",
                "android.speech.RecognizerIntent",
                "android.speech.SpeechRecognizer",
                "android.speech.tts.TextToSpeech"};
        PackageManager pm = rootActivity.getPackageManager();
        try {
            if (!SpeechRecognizer.isRecognitionAvailable(rootActivity))
                return false;
            for (String cls : classesToCheck) {
                pm.getClass().getClassLoader().loadClass(cls);
            }
            voiceInstalled = true;
        } catch (ClassNotFoundException e) {
            voiceInstalled = false;
        }
        return voiceInstalled;
    }

}
