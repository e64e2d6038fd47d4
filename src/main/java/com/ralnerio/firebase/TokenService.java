/*
 * Passes the device's messaging token to one statically held NotificationCallback, both when the
 * service is told of a refreshed token and when StartGetToken asks for the current one. While no
 * callback is set, tokens are only logged or dropped.
 */
package com.ralnerio.firebase;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;

public class TokenService extends FirebaseMessagingService {
    private static final String TAG = "TokenService";
    /**
     * One listener for the whole process; RegisterCallback replaces any earlier one.
     */
    private static NotificationCallback callback;

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);

        // forward to callback
        if (callback != null)
            callback.onNewToken(s);

        Log.d(TAG, "Refreshed token: " + s);
    }

    /**
     * Returns at once, and the callback is read when the task completes, so one registered before
     * completion still receives the token. Failures are only logged.
     */
    public static void StartGetToken() {
        Task<String> task = FirebaseMessaging.getInstance().getToken();
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (e instanceof RuntimeException)
                    Log.d(TAG, "Failed to get token from Firebase. Please make sure Google Play Services is installed on");

                Log.d(TAG, "Failed to retrieve token from Firebase with exception " + e.toString());
            }
        });
        task.addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String s) {
                if (callback != null)
                    callback.onNewToken(s);
            }
        });
    }

    public static void RegisterCallback(NotificationCallback application) {
        callback = application;
    }

    public static NotificationCallback getCallback() {
        return callback;
    }

    public static void UnregisterCallback() {
        callback = null;
    }
}
