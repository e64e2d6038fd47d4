/*
 * Drives the platform SpeechRecognizer for a Unity scene and forwards each recognition event to a
 * named Unity object through UnitySendMessage. launchActivity posts start to the UI thread, and
 * start creates the recognizer and a restart receiver on first use. After each result or retryable
 * error, the listener sends the "send" broadcast, and the receiver answers it by listening again.
 * This keeps recognition running in a loop until an error stops it. mIsListening records whether a
 * session is active, and the static control methods all post their work to rootActivity's UI
 * thread.
 */
package com.ralnerio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public class VoiceRecognitionActivity extends VoiceRecognitionIntf {

    /**
     * The single instance that every static method acts on.
     */
    private static VoiceRecognitionActivity instance;

    /**
     * Set by start only when recognition is available; the listener uses it to show the permission
     * Toast.
     */
    static Context mContext;
    /**
     * Action of the restart broadcast that the listener sends and the receiver handles.
     */
    private final String ACTION_NAME = "send";
    private TextToSpeech tts;
    /**
     * Set to "Ready:" when the recognizer is created, then replaced by each joined result;
     * returned by getstr.
     */
    String result;
    protected UnityPlayer mUnityPlayer;
    private SpeechRecognizer sr;
    private static final String TAG = "UnityVoice";
    Activity rootActivity;
    /**
     * Name of the Unity object that receives every UnitySendMessage call. The listener reads it at
     * each event, so RegisterCallback changes where later events go.
     */
    private String mUnityObject;
    private static String CALLBACK_OBJECT_PARAM = "com.ralnerio.CALLBACK_OBJECT_PARAM";
    /**
     * Signature permission that the manifest declares and requests, so only this app can send the
     * restart broadcast.
     */
    private static final String RESTART_PERMISSION = "com.ralnerio.RemoteAR.resources.VOICE_RESTART";
    BroadcastReceiver mBroadcastReceiver;
    /**
     * Set by start, startListening and the receiver. Cleared by stopListening, cancelListening,
     * and by the listener when a session ends without a restart.
     */
    boolean mIsListening; //have we called StartListening

    private static int TTS_KEY;
    private String pendingSpeech;

    /**
     * The static methods go through getInstance, so an object made directly here is not the one
     * they control.
     */
    public VoiceRecognitionActivity() {

    }

    /**
     * Created lazily under the class lock. rootActivity stays null until start runs, so every
     * static control method below requires start to have run first.
     */
    static public synchronized VoiceRecognitionActivity getInstance() {
        if (instance == null) {
            instance = new VoiceRecognitionActivity();
        }
        return instance;
    }

    public void registerBroadcastReceiver() {
        IntentFilter filter =new IntentFilter();
        filter.addAction(ACTION_NAME);

        // Registered on rootActivity, so destroy must unregister from that same activity.
        // Broadcasts from senders lacking RESTART_PERMISSION are not delivered to this receiver.
        rootActivity.registerReceiver(mBroadcastReceiver,filter, RESTART_PERMISSION, null);
    }

    /**
     * SpeechRecognizer must be used from the main thread, which is why launchActivity posts this
     * call. The recognizer and receiver are created and registered once; later calls reuse them
     * and start listening again.
     */
    @Override
    public void start(Activity root, String callbackObject) {
        Log.d(TAG, "Start Listening: " + this.getClass() + ": callbackObject: " + callbackObject);
        rootActivity = root;
        mUnityObject = callbackObject;

        if (isSpeechRecognitionActivityPresented(root)) {
            Log.d(TAG, "Speech Present");
            mContext = root;
            // sr also works as a created-once flag: the receiver is built and registered only
            // together with a new recognizer, so repeated start calls register it once.
            if (null == sr) {
                sr = SpeechRecognizer.createSpeechRecognizer(root);
                sr.setRecognitionListener(new Listener());
                result = "Ready:";

                mBroadcastReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
                        Log.i(TAG, action);
                        // sr is checked because destroy sets it to null.
                        if (action.equals(ACTION_NAME) && sr != null) {
                            Log.d(TAG, "Restart listening");
                            sr.startListening(new Intent(RecognizerIntent.ACTION_WEB_SEARCH));
                            mIsListening = true;
                        }
                    }
                };
                registerBroadcastReceiver();
            }

            sr.startListening(new Intent(RecognizerIntent.ACTION_WEB_SEARCH));
            mIsListening = true;
        } else {
            // Nothing is started here and mIsListening is left as it was.
            Log.d(TAG, "Speech not supported");
        }
    }

    /**
     * root is dereferenced for logging before the post, so it must not be null.
     */
    public static void launchActivity(final Activity root, final String callbackObject) {
        Log.d(TAG, "launchActivity" );
        Log.d(TAG, "launchActivity:"+root.getClass());

        // start on the UI thread
        root.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                VoiceRecognitionActivity.getInstance().start(root, callbackObject);
            }
        });

    }

    public static void stopListening() {
        getInstance().stopListeningInternal();
    }

    /**
     * Requires start to have created sr. The guard keeps a second startListening call from
     * restarting a session that is already active.
     */
    static public void startListening() {
        final VoiceRecognitionActivity vra = getInstance();

        vra.rootActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!vra.mIsListening) {
                    vra.sr.startListening(new Intent(RecognizerIntent.ACTION_WEB_SEARCH));
                    vra.mIsListening = true;
                }
            }
        });
    }

    /**
     * cancel throws away the current session without delivering results, so no onResults follows.
     */
    public static void cancelListening() {
        final VoiceRecognitionActivity vra = getInstance();

        vra.rootActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (vra.sr != null) {
                    vra.sr.cancel();
                    vra.mIsListening = false;
                }
            }
        });
    }

    /**
     * Nulling sr and unregistering its receiver lets the next start create both afresh.
     */
    public static void destroy() {
        Log.d(TAG, "VoiceRecognitionActivity destroy");

        final VoiceRecognitionActivity vra = getInstance();

        vra.rootActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The recognizer is stopped, cancelled and destroyed before sr is nulled, and only
                // then is the receiver unregistered. If unregistering throws, for example because
                // the receiver was never registered, the exception is caught after sr is already
                // null.
                if (vra.sr != null) {
                    try {
                        Log.d(TAG, "VoiceRecognitionActivity stopListening");
                        vra.sr.stopListening();

                        Log.d(TAG, "VoiceRecognitionActivity cancel");
                        vra.sr.cancel();

                        vra.sr.destroy();

                        vra.sr = null;
                        vra.rootActivity.unregisterReceiver(vra.mBroadcastReceiver);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }


    private void stopListeningInternal() {
        rootActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sr != null) {
                    // stopListening ends audio capture but lets the recognizer still deliver
                    // results for the speech it already heard.
                    sr.stopListening();
                    mIsListening = false;
                }
            }
        });
    }


    /**
     * One instance serves the recognizer for its whole life, so errorCount adds up network errors
     * across sessions, and successful results do not reset it.
     */
    class Listener implements RecognitionListener {
        int errorCount = 0;
        /**
         * Because the test is errorCount > 4, network or network-timeout errors 1 to 4 each
         * restart listening. The fifth raises errorCount to 5, stops the loop and resets the count
         * to 0.
         */
        final int MAX_NETWORK_ERRORS = 4;

        Listener() {
        }

        public void onReadyForSpeech(Bundle params) {

            Log.d(TAG, "onReadyForSpeech: " + mUnityObject);
            UnityPlayer.UnitySendMessage(mUnityObject, "onReadyForSpeech", "");

        }

        public void onBeginningOfSpeech() {

            Log.d(TAG, "onBeginningOfSpeech: " + mUnityObject);
            UnityPlayer.UnitySendMessage(mUnityObject, "onBeginningOfSpeech", "");
        }

        public void onRmsChanged(float rmsdB) {

        }

        public void onBufferReceived(byte[] buffer) {
        }

        public void onEndOfSpeech() {

            Log.d(TAG, "onEndofSpeech");
            UnityPlayer.UnitySendMessage(mUnityObject, "onEndofSpeech", "");
        }

        public void onError(int error) {

            // An error code of 0 is ignored entirely.
            if (error != 0) {

                // Every error restarts listening unless it is ERROR_CLIENT,
                // ERROR_INSUFFICIENT_PERMISSIONS or the network limit; codes not listed below also
                // restart. errName stays empty for the permission error and for unlisted codes.
                boolean listeningAgain = true;
                String errName = "";

                switch (error) {
                    case SpeechRecognizer.ERROR_AUDIO:
                    errName = "ERROR_AUDIO";
                    break;
                    case SpeechRecognizer.ERROR_CLIENT:
                    errName = "ERROR_CLIENT";
                    listeningAgain = false;
                    break;
                    case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                    listeningAgain = false;

                    Toast.makeText(mContext, "Application Error: Insufficent Permissions for Voice Recognition", Toast.LENGTH_SHORT).show();
                    break;
                    case SpeechRecognizer.ERROR_NETWORK:
                    errName = "ERROR_NETWORK";
                    errorCount++;
                    break;
                    case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                    errName = "ERROR_NETWORK_TIMEOUT";
                    errorCount++;
                    break;
                    case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                    errName = "ERROR_RECOGNIZER_BUSY";
                    // The busy recognizer is cancelled before the restart broadcast makes the
                    // receiver call startListening on it.
                    sr.cancel();
                    break;
                    case SpeechRecognizer.ERROR_SERVER:
                    errName = "ERROR_SERVER";
                    break;
                    case SpeechRecognizer.ERROR_NO_MATCH:
                    // The flag is cleared here, but listeningAgain stays true, so the receiver
                    // sets it again when the restart broadcast arrives.
                    mIsListening = false;
                    errName = "ERROR_NO_MATCH";
                    break;
                    case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                    errName = "ERROR_SPEECH_TIMEOUT";
                    break;
                }

                Log.d(TAG, "error " + error + " " + errName);

                if (errorCount > MAX_NETWORK_ERRORS) {
                    listeningAgain = false;
                    errorCount = 0;
                }

                if (listeningAgain) {

                    Intent i = new Intent(ACTION_NAME);
                    // The receiver checks only the action; this extra is never read.
                    i.putExtra("yaer", "Transmitting broadcast data transmitted here is equivalent to");

                    rootActivity.sendBroadcast(i);
                } else {
                    // The session has ended and nothing restarts it, so startListening may.
                    mIsListening = false;
                }

                // Unity is told of every nonzero error, whether or not listening restarts.
                UnityPlayer.UnitySendMessage(mUnityObject, "onError", String.valueOf(error));
            }
        }

        public void onResults(Bundle results) {

            Log.d(TAG, "onResults " + results);
            ArrayList data = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            String str = "";
            // Candidates are joined with a trailing newline each: ["a", "b"] becomes "a\nb\n". The
            // restart is broadcast only when there is at least one candidate; otherwise the session
            // has ended and startListening may start another.
            for (int i = 0; i < data.size(); i++) {
                Log.d(TAG, "result " + data.get(i));
                // Each candidate is appended to the accumulated string along with a newline.
                str += data.get(i) + "\n";
            }
            result = str;
            // Unity gets the joined string even when it is empty.
            UnityPlayer.UnitySendMessage(mUnityObject, "onResults", result);
            if (data.size() > 0) {
                Log.d(TAG, "Broadcasting");

                Intent i = new Intent(ACTION_NAME);
                i.putExtra("yaer", "Send broadcast here is equivalent to transferring data");

                rootActivity.sendBroadcast(i);
            } else {
                mIsListening = false;
            }
        }

        /**
         * Partial results are only logged; nothing reaches Unity.
         */
        public void onPartialResults(Bundle results) {
            Log.d(TAG, "onPartialResults");
        }

        public void onEvent(int eventType, Bundle params) {
            Log.d(TAG, "onEvent " + eventType);
        }
    }

    /**
     * Returns true only if at least one activity handles ACTION_RECOGNIZE_SPEECH. The else branch
     * only logs package info. Any exception, such as a null activity or a package that isn't
     * found, is caught and leaves the result false.
     */
    static private boolean isSpeechRecognitionActivityPresented(Activity appActivity) {

        boolean isSpeechPresent = false;
        try {
            PackageManager pm = appActivity.getPackageManager();
            List activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
            if (activities.size() != 0) {
                isSpeechPresent = true;
            }
            else {
                PackageInfo info = pm.getPackageInfo("android.speech", 29023);
                Log.d(TAG, "packageInfo: " + info);
            }
        }
        catch (Exception e) {
            Log.d(TAG, "Speech not supported: " + e.getMessage());
        }

        Log.d(TAG, "Version: " + Build.VERSION.SDK_INT);
        // Cannot determine it, return false by default
        return isSpeechPresent;
    }

    /**
     * Returns null until start first creates the recognizer.
     */
    public String getstr() {

        return this.result;
    }

    public void RegisterCallback(String callbackObject) {
        Log.d(TAG, "RegisterCallback:" + callbackObject);
        this.mUnityObject = callbackObject;
    }

    /**
     * If start has not run, rootActivity is null, the check catches the resulting exception, and
     * the method returns false. The check runs twice, once for the log and once for the result.
     */
    public boolean isSpeechRecognitionEnabled() {

        Log.d(TAG, "isSpeechRecognitionEnabled: " + this.getClass() + " " + isSpeechRecognitionActivityPresented(rootActivity));
        return isSpeechRecognitionActivityPresented(rootActivity);
    }
}
