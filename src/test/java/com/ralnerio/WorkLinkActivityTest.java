/*
 * Tests WorkLinkActivity start-up, deep-link handling and the custom-tab launcher under
 * Robolectric. One test checks what starting the app sets up: Firebase, the permission request,
 * ContextManager, audio routing and the Unity view. Another drives the lifecycle through an
 * ActivityController, sending new intents to see which links reach the URL callback, and how
 * often.
 */
package com.ralnerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.view.ViewGroup;

import androidx.browser.customtabs.CustomTabsIntent;

import com.google.firebase.FirebaseApp;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WorkLinkActivityTest {

    @Test
    public void startSetsUpTheApp() {
        WorkLinkActivity activity = Host.startApp();

        assertNotNull(FirebaseApp.getInstance());
        // All three permissions are requested together, in this order.
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        assertSame(activity, ContextManager.getActivity());
        assertSame(activity.getApplicationContext(), ContextManager.getContext());
        AudioManager audioManager = activity.getSystemService(AudioManager.class);
        // Audio is routed for voice calls, with the speaker on.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        assertTrue(audioManager.isSpeakerphoneOn());
        // The Unity player is the first child of the content view.
        assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof UnityPlayer);
    }

    @Test
    public void eachIntentsDeepLinkIsResolvedOnce() {
        ActivityController<WorkLinkActivity> controller = Robolectric.buildActivity(WorkLinkActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("remotear://first"))).setup();
        WorkLinkActivity activity = controller.get();
        // The link of the launch intent is read during setup, before any callback is set.
        assertEquals("remotear://first", activity.getURL());

        List<String> urls = new ArrayList<>();
        activity.setURLCallbackProxy(urls::add);
        controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("remotear://second"))).resume();
        controller.pause().resume();
        // The new intent's link is delivered once on the next resume. A plain pause and resume
        // with no new intent delivers nothing more.
        assertEquals(Arrays.asList("remotear://second"), urls);
        assertEquals("remotear://second", activity.getURL());

        // A launcher intent carries no link: the last one stays.
        controller.pause().newIntent(new Intent(Intent.ACTION_MAIN)).resume();
        assertEquals(1, urls.size());
        assertEquals("remotear://second", activity.getURL());
    }

    @Test
    public void webLauncherOpensACustomTab() {
        WorkLinkActivity activity = Host.startApp();
        WebLauncher.Launch("https://example.com/help", activity);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.com/help"), started.getData());
        // The session extra marks this as a Custom Tabs intent rather than a plain view intent.
        assertTrue(started.hasExtra(CustomTabsIntent.EXTRA_SESSION));
    }
}
