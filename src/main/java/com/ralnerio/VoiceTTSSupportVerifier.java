package com.ralnerio;

import android.app.Activity;
import android.content.pm.PackageManager;

public class VoiceTTSSupportVerifier {
    /**
     * Returns true only if the "android.speech" package is found and all four classes load through
     * the PackageManager's class loader. Any one missing gives false.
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
            pm.getPackageInfo("android.speech", 0);
            for (String cls : classesToCheck) {
                pm.getClass().getClassLoader().loadClass(cls);
            }
            voiceInstalled = true;
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            voiceInstalled = false;
        }
        return voiceInstalled;
    }

}
