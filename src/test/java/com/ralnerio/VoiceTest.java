/*
 * Tests the speech recognition and text-to-speech bridges under Robolectric by checking what they
 * forward to Unity through Host.unityMessages. A fake recognizer activity is registered with the
 * package manager before VoiceRecognitionActivity is launched. A restart is detected when the
 * shadow's last recognizer intent changes identity. setUp clears SpeakActivity's static instance
 * and tearDown destroys any running recognizer, so no speaker or receiver carries over between
 * tests. Steps idle the main looper so posted work runs before each assertion.
 */
package com.ralnerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = Host.startApp();
        // Each test starts the singleton speaker afresh, as a new process would.
        Field instance = SpeakActivity.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the private static field by reflection makes the next launchActivity build a
        // fresh speaker.
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        // Runs only when a recognizer was set up. Idling afterwards lets its teardown finish
        // before the next test.
        if (VoiceRecognitionActivity.getInstance().rootActivity != null) {
            VoiceRecognitionActivity.destroy();
            idle();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowSpeechRecognizer listen() {
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new android.content.pm.ActivityInfo();
        recognizer.activityInfo.packageName = "com.example.recognizer";
        recognizer.activityInfo.name = "Recognizer";
        // Makes the recognize-speech action resolve. Without this, no recognizer is created, as
        // withoutARecognizerNothingListens shows.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
        VoiceRecognitionActivity.launchActivity(activity, "VoiceObject");
        idle();
        // Returns the shadow of the recognizer that launchActivity just created.
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    private long restartReceivers() {
        // Counts application receivers whose filter has the action "send", which are the restart
        // receivers.
        return shadowOf(activity.getApplication()).getRegisteredReceivers().stream()
                .filter(receiver -> receiver.intentFilter.hasAction("send")).count();
    }

    /**
     * Reports an error and tells whether listening started again.
     */
    private static boolean restartsAfter(ShadowSpeechRecognizer recognizer, int error) {
        Intent before = recognizer.getLastRecognizerIntent();
        recognizer.triggerOnError(error);
        idle();
        // Compared by reference: a new startListening records a new intent, so an unchanged
        // reference means no restart.
        return before != recognizer.getLastRecognizerIntent();
    }

    @Test
    public void recognitionSendsResultsToUnityAndListensAgain() {
        ShadowSpeechRecognizer recognizer = listen();
        assertTrue(VoiceRecognitionActivity.getInstance().isSpeechRecognitionEnabled());
        Intent first = recognizer.getLastRecognizerIntent();
        // Listening uses the web-search action, not the recognize-speech action registered for the
        // lookup.
        assertEquals(RecognizerIntent.ACTION_WEB_SEARCH, first.getAction());

        recognizer.triggerOnReadyForSpeech(new Bundle());
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("hello world", "hello")));
        recognizer.triggerOnResults(results);
        recognizer.triggerOnEndOfSpeech();
        idle();

        // Each callback becomes one message of the form "object.method: payload". Results are
        // joined with a newline after every item.
        assertTrue(Host.unityMessages().containsAll(Arrays.asList("VoiceObject.onReadyForSpeech: ",
                "VoiceObject.onResults: hello world\nhello\n", "VoiceObject.onEndofSpeech: ")));
        assertEquals("hello world\nhello\n", VoiceRecognitionActivity.getInstance().getstr());
        // A new intent after end of speech shows that listening restarted on its own.
        assertNotSame(first, recognizer.getLastRecognizerIntent());
    }

    @Test
    public void errorsRestartListeningUnlessUnrecoverable() {
        ShadowSpeechRecognizer recognizer = listen();
        // ERROR_NO_MATCH restarts listening, and its code is sent on to Unity.
        assertTrue(restartsAfter(recognizer, SpeechRecognizer.ERROR_NO_MATCH));
        assertTrue(Host.unityMessages().contains("VoiceObject.onError: " + SpeechRecognizer.ERROR_NO_MATCH));
        // ERROR_CLIENT ends the session without a restart.
        assertFalse(restartsAfter(recognizer, SpeechRecognizer.ERROR_CLIENT));
        // That session has ended, so startListening starts another.
        Intent ended = recognizer.getLastRecognizerIntent();
        VoiceRecognitionActivity.startListening();
        idle();
        assertNotSame(ended, recognizer.getLastRecognizerIntent());
        // Four ERROR_NETWORK errors in a row each restart listening; the next error,
        // ERROR_NETWORK_TIMEOUT, does not.
        for (int i = 0; i < 4; i++)
            assertTrue(restartsAfter(recognizer, SpeechRecognizer.ERROR_NETWORK));
        assertFalse(restartsAfter(recognizer, SpeechRecognizer.ERROR_NETWORK_TIMEOUT));
        // The count starts again after the limit.
        assertTrue(restartsAfter(recognizer, SpeechRecognizer.ERROR_NETWORK));
    }

    @Test
    public void listeningControlsActOnTheRecognizer() {
        ShadowSpeechRecognizer recognizer = listen();
        Intent listening = recognizer.getLastRecognizerIntent();
        VoiceRecognitionActivity.startListening();
        idle();
        // While already listening, startListening does nothing, so the same intent remains.
        assertSame(listening, recognizer.getLastRecognizerIntent());

        // stopListening ends the session, so the following start begins a new one; cancelListening
        // below behaves the same way.
        VoiceRecognitionActivity.stopListening();
        VoiceRecognitionActivity.startListening();
        idle();
        assertNotSame(listening, recognizer.getLastRecognizerIntent());

        listening = recognizer.getLastRecognizerIntent();
        VoiceRecognitionActivity.cancelListening();
        VoiceRecognitionActivity.startListening();
        idle();
        assertNotSame(listening, recognizer.getLastRecognizerIntent());

        // Starting again keeps the one restart receiver; a restart still on its way when the
        // recognizer is destroyed does nothing, and destroy unregisters the receiver.
        VoiceRecognitionActivity.launchActivity(activity, "VoiceObject");
        idle();
        // A second launch while one is running still leaves exactly one receiver.
        assertEquals(1, restartReceivers());
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("stop")));
        // These results set off a restart that is still pending when destroy runs.
        recognizer.triggerOnResults(results);
        VoiceRecognitionActivity.destroy();
        idle();
        assertTrue(recognizer.isDestroyed());
        assertEquals(0, restartReceivers());
    }

    @Test
    public void withoutARecognizerNothingListens() {
        VoiceRecognitionActivity.launchActivity(activity, "VoiceObject");
        idle();
        // With no resolvable recognizer activity, no SpeechRecognizer is created at all.
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertFalse(VoiceRecognitionActivity.getInstance().isSpeechRecognitionEnabled());
    }

    private static ShadowTextToSpeech initEngine() {
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Fires the newest engine's init listener with SUCCESS, so code waiting on init goes
        // ahead.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return engine;
    }

    @Test
    public void speechIsSpokenAndItsCompletionSentToUnity() {
        SpeakActivity.launchActivity(activity, "SpeechObject");
        idle();
        // Marks the UK locale available. With no language available, nothing is spoken, as the
        // last speech test checks.
        ShadowTextToSpeech.addLanguageAvailability(Locale.UK);
        SpeakActivity.speak("good morning");
        idle();
        // Text given before init is spoken once init reports success.
        ShadowTextToSpeech engine = initEngine();
        assertEquals("good morning", engine.getLastSpokenText());
        idle();
        assertTrue(Host.unityMessages().contains("SpeechObject.onUtteranceCompleted: "));

        SpeakActivity.speak("good night");
        idle();
        assertEquals("good night", engine.getLastSpokenText());
        // Later speech replaces anything still queued rather than waiting behind it.
        assertEquals(TextToSpeech.QUEUE_FLUSH, engine.getQueueMode());

        SpeakActivity.stopTTS();
        SpeakActivity.speak("again");
        idle();
        // stopTTS shut the old engine down. The next speak starts a new engine, which speaks once
        // initialised.
        assertTrue(engine.isShutdown());
        assertEquals("again", initEngine().getLastSpokenText());

        // A new engine speaks nothing already spoken, and text given before its init waits for it.
        SpeakActivity.stopTTS();
        SpeakActivity.startTTS();
        idle();
        assertNull(initEngine().getLastSpokenText());
        SpeakActivity.stopTTS();
        SpeakActivity.startTTS();
        SpeakActivity.speak("early");
        idle();
        // Before its init, the new engine has spoken nothing.
        assertNull(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        assertEquals("early", initEngine().getLastSpokenText());
    }

    @Test
    public void speechIsDroppedWithoutAnActivityTextOrLanguage() {
        TextToSpeech before = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Before launchActivity there is no speaker, so this text is dropped.
        SpeakActivity.speak("too early");
        SpeakActivity.launchActivity(activity, "SpeechObject");
        idle();
        SpeakActivity.speak(null);
        idle();
        // The same last instance shows that neither the early call nor the null text created an
        // engine.
        assertSame(before, ShadowTextToSpeech.getLastTextToSpeechInstance());

        SpeakActivity.speak("no language");
        idle();
        // No language was made available in this test, so even an initialised engine speaks
        // nothing.
        assertNull(initEngine().getLastSpokenText());
    }

    @Test
    public void voiceSupportNeedsARecognitionService() {
        // False until some service resolves for the RecognitionService interface.
        assertFalse(VoiceTTSSupportVerifier.voiceInstalled(activity));
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "com.example.recognizer";
        service.serviceInfo.name = "RecognitionService";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), service);
        assertTrue(VoiceTTSSupportVerifier.voiceInstalled(activity));
    }
}
