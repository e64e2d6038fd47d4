/*
 * Wraps Android TextToSpeech in a process-wide singleton that Unity drives through static calls.
 * launchActivity must run first: it posts start to the UI thread, which records the activity and
 * the Unity object name that receives callbacks. speak, startTTS and stopTTS each check that an
 * activity is set and then do their engine work on its UI thread. When an utterance finishes, the
 * listener sends onUtteranceCompleted to that Unity object.
 */
package com.ralnerio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SpeakActivity {
    private static String CALLBACK_OBJECT_PARAM = "com.ralnerio.CALLBACK_OBJECT_PARAM";
    Context mContext = null;
    BroadcastReceiver mBroadcastReceiver;
    private final String ACTION_NAME = "send";
    private final static String TAG = "UnityVoice";
    boolean mIsListening;
    String str;
    Activity rootActivity;
    private String mUnityObject;
    private TextToSpeech tts;
    /**
     * Static counter behind getTTSParamMap, from which each speak call takes the next value as its
     * utterance ID.
     */
    private static int TTS_KEY=0;
    /**
     * Holds the latest text requested before the engine finished init. Each new request overwrites
     * it rather than queueing, so only the last one is spoken by onInit.
     */
    private String pendingSpeech;
    /**
     * Set once the current engine's onInit has succeeded; until then text is parked.
     */
    private boolean ttsReady;

    /**
     * Synchronized, so concurrent first calls create only one instance.
     */
    public static synchronized SpeakActivity getInstance() {
        if (instance == null) {
            instance = new SpeakActivity();
        }
        return instance;
    }
    /**
     * Reads rootActivity, so start must have run first. It registers for the "send" action.
     */
    public void registerBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_NAME);
        rootActivity.registerReceiver(mBroadcastReceiver,filter);
    }
    public String getstr() {
        return str;
    }
    public SpeakActivity() {

    }
    /**
     * Replaces the Unity object name that onDone and onUtteranceCompleted send to.
     */
    public void RegisterCallback( String callbackObject )
    {
        Log.d(TAG, "RegisterCallback:"+callbackObject );
        mUnityObject = callbackObject;
    }
    /**
     * The work is posted to root's UI thread, so rootActivity is set only when that runnable runs,
     * not when this method returns.
     */
    public static void launchActivity(final Activity root, final String callbackObject) {
        Log.d( TAG, "launchActivity: " + SpeakActivity.class );
        Log.d( TAG, "launchActivity:" + root.getClass() );

        root.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SpeakActivity.getInstance().start( root, callbackObject );
            }
        });
    }
    /**
     * mContext is the same activity and is the context passed to every new TextToSpeech.
     */
    private void start( Activity rootActivity, String callbackObject ) {
        Log.d(TAG, "Start TTS: "+getClass() +": callbackObject: "+ callbackObject);
        this.mUnityObject = callbackObject;
        this.rootActivity = rootActivity;
        mContext = rootActivity;
    }
    private static SpeakActivity instance = null;
    private TTSListener ttsListener = new TTSListener();

    public static void speak(final String text)
    {
        if(text==null){
            Log.e(TAG, "Text is null");
            return;
        }
        Log.d( TAG, "speak:" + text );

        final SpeakActivity speaker = SpeakActivity.getInstance();

        // Without a root activity the text is logged and dropped.
        if(!checkInitialization())
            return;

        Log.d( TAG, "speaker.rootActivity: " + speaker.rootActivity.getClass() );
        speaker.rootActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The first call only creates the engine and parks the text, as do calls before the
                // engine is ready. onInit speaks the last parked text once the engine is ready.
                // Later calls flush anything still queued.
                if(speaker.tts==null){
                    speaker.tts = new TextToSpeech(speaker.mContext, speaker.ttsListener);
                    speaker.pendingSpeech = text;
                }
                else if(!speaker.ttsReady){
                    speaker.pendingSpeech = text;
                }
                else {
                    speaker.tts.speak(text, TextToSpeech.QUEUE_FLUSH, getTTSParamMap());
                }
            }
        });
    }

    /**
     * Checks only rootActivity. The engine may still be absent or initializing, and the callers'
     * runnables handle that.
     */
    private static boolean checkInitialization(){
        SpeakActivity instance = getInstance();
        Log.d( TAG, "checkInitialization: " + instance);
        if( instance.rootActivity == null)
        {
            Log.e( TAG, "Root Activity is null. Call launchActivity first to initialize" );
            return false;
        }
        return true;
    }
    public static void startTTS(){
        final SpeakActivity speaker = SpeakActivity.getInstance();
        Log.d( TAG, "startTTS" + speaker.rootActivity );

        if(!checkInitialization())
            return;

        speaker.rootActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Creates the engine ahead of time, so speak calls after its init go straight to
                // the engine.
                if(speaker.tts==null){
                    speaker.tts = new TextToSpeech(speaker.mContext, speaker.ttsListener);
                }
            }
        });
    }
    public static void stopTTS(){
        final SpeakActivity speaker = SpeakActivity.getInstance();
        if(!checkInitialization())
            return;

        speaker.rootActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Resetting ttsReady along with tts makes the next speak build a new engine and
                // park its text until that engine's onInit.
                if(speaker.tts!=null){
                    speaker.tts.shutdown();
                    speaker.tts = null;
                    speaker.ttsReady = false;
                }
            }
        });
    }
    /**
     * Each call builds a new map whose utteranceId is the next counter value (0, 1, 2, ...), and
     * the listener's callbacks receive that ID. The double braces create an anonymous HashMap
     * subclass.
     */
    private static HashMap<String, String> getTTSParamMap(){
        return new HashMap<String, String>() {{
            put("utteranceId", String.valueOf(TTS_KEY++));
        }};
    }

    /**
     * Acts as the init listener for each new TextToSpeech and, once init succeeds, as its
     * utterance progress listener. It reads and writes the outer instance's tts, ttsReady and
     * pendingSpeech.
     */
    class TTSListener extends UtteranceProgressListener implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener{

        @Override
        public void onInit(int status) {
            Log.d(TAG, "TTS onInit: " + status);
            if (status == TextToSpeech.SUCCESS) {
                tts.setOnUtteranceProgressListener(this);
                // ttsReady is set before a language is chosen, so after a successful init later
                // speak calls go to the engine even if neither locale below is accepted.
                ttsReady = true;
                Log.d(TAG, "TTS Engines Available");

                for (TextToSpeech.EngineInfo ei:tts.getEngines()){
                    Log.d(TAG, ei.toString());
                }

                List<Locale> localeList = new ArrayList<Locale>(){{
                    add(Locale.UK);
                    add(Locale.US);
                }};

                // UK English is tried first, then US. The first locale with installed data speaks
                // the parked text, if any, and clears it. If neither works, nothing is spoken and
                // pendingSpeech stays set.
                for (Locale locale: localeList) {
                    int langStatus = tts.setLanguage(locale);
                    if (langStatus != TextToSpeech.LANG_MISSING_DATA && langStatus != TextToSpeech.LANG_NOT_SUPPORTED) {
                        // Language data is installed for the specified locale

                        if (pendingSpeech != null)
                            tts.speak(pendingSpeech, TextToSpeech.QUEUE_FLUSH, getTTSParamMap());
                        pendingSpeech = null;
                        return;

                    } else {
                        // Language data is missing or the language is not supported
                        Log.e("TTS", " Language is not supported: " + locale.toString());
                        Log.e(TAG, "TTS Language is not supported: " + locale.toString());
                    }
                }
            } else {
                // After a failed init, ttsReady stays false while tts stays set, so later speak
                // calls keep replacing pendingSpeech until stopTTS clears the engine.
                Log.e("TTS", "Initialization Failed!");
                Log.e(TAG, "TTS Initialization Failed!");
            }
        }
        @Override
        public void onStart(String utteranceId) {
            Log.d(TAG, "TTS onStart: " + utteranceId);
        }
        @Override
        public void onDone(String utteranceId) {
            Log.d(TAG, "TTS onDone: " + utteranceId);
            // Sends an empty message to the onUtteranceCompleted method of the registered Unity
            // object, whose name comes from start or RegisterCallback.
            UnityPlayer.UnitySendMessage( mUnityObject, "onUtteranceCompleted", "" );
        }
        @Override
        public void onError(String utteranceId) {
            Log.d(TAG, "TTS onError: " + utteranceId);
        }
        @Override
        public void onUtteranceCompleted(String utteranceId) {
            Log.d(TAG, "TTS onUtteranceCompleted: " + utteranceId);
            // Sends the same Unity message as onDone, so both callback paths report completion the
            // same way.
            UnityPlayer.UnitySendMessage( mUnityObject, "onUtteranceCompleted", "" );
        }
    }
}
