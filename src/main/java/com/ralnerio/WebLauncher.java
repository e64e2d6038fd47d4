/*
 * Opens a URL in a Custom Tab shown over the given activity.
 */
package com.ralnerio;

import android.app.Activity;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

public class WebLauncher {

    public static void Launch(String url, Activity activity){
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        customTabsIntent.launchUrl(activity, Uri.parse(url));
    }
}
