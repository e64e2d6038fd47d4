package com.ralnerio;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

/**
 * Keeps the URL of the last VIEW intent the activity received and passes each new one to the
 * registered URLChangeNotifier.
 */
public class DeepLinkHandler {
    private static final String TAG = "DeepLinkHandler";

    private String url;
    private URLChangeNotifier callback;

    public DeepLinkHandler(Activity activity) {
        Log.d(TAG, "Handling deep links for " + activity.getClass().getSimpleName());
    }

    /**
     * Intents that are not VIEW intents with data, such as the launcher's MAIN intent, leave the
     * URL as it was.
     */
    public void ResolveReceivedDeepLink(Intent intent) {
        if (!Intent.ACTION_VIEW.equals(intent.getAction()) || intent.getData() == null)
            return;

        url = intent.getDataString();
        Log.d(TAG, "Deep link: " + url);
        if (callback != null)
            callback.OnChanged(url);
    }

    public String getURL() {
        return url;
    }

    public void setURLCallbackProxy(URLChangeNotifier cb) {
        callback = cb;
    }
}
