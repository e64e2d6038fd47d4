package com.ralnerio;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app under Robolectric, the Android host: launches WorkLinkActivity with a deep link
 * and reads its URL as the Unity side would. Not a test: it asserts nothing and prints the app's
 * log. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        ShadowLog.stream = System.out;
        Intent deepLink = new Intent(Intent.ACTION_VIEW, Uri.parse("remotear://session/join?id=42"));
        ActivityController<WorkLinkActivity> controller =
                Robolectric.buildActivity(WorkLinkActivity.class, deepLink).create().start().resume().visible();
        System.out.println("Unity reads getURL(): " + controller.get().getURL());
    }
}
