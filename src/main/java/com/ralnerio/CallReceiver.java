/*
 * Turns a tap on the call notification into a call decision. It reads the call's extras, cancels
 * the notification, brings the app forward for answer or launch, and then dispatches to the
 * callback by action. The cancel and launch steps run before the callback check, so they still
 * happen when no callback is registered.
 */
package com.ralnerio;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralnerio.firebase.NotificationCallback;
import com.ralnerio.firebase.PushNotification;
import com.ralnerio.firebase.TokenService;

/**
 * Handles the Answer, Decline and launch intents of PushNotification's incoming-call
 * notification: it clears the notification and tells the callback that TokenService holds.
 */
public class CallReceiver extends BroadcastReceiver {
    private static final String TAG = "CallReceiver";
    /**
     * An intent whose action matches none of these three still has its notification cancelled, but
     * it launches nothing and reaches no callback.
     */
    private static final String ACTION_ANSWER = "com.ralnerio.callAnswer";
    private static final String ACTION_DECLINE = "com.ralnerio.callDecline";
    private static final String ACTION_LAUNCH = "com.ralnerio.callLaunch";

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // A missing extra comes back as null and is passed on as null. Decline uses only the call
        // ID.
        final String peerId = intent.getStringExtra("peerID");
        final String uuid = intent.getStringExtra("callID");
        final String callerPeerId = intent.getStringExtra("callerPeerId");
        final String sdp = intent.getStringExtra("sdp");
        Log.d(TAG, action + " " + uuid);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // If the intent has no notificationId extra, PushNotification.NOTIFICATION_ID is cancelled
        // instead.
        notificationManager.cancel(intent.getIntExtra("notificationId", PushNotification.NOTIFICATION_ID));

        // Answering or opening the call brings the app to the front; declining does not.
        if (ACTION_ANSWER.equals(action) || ACTION_LAUNCH.equals(action)) {
            // This is null when the package has no launchable activity, and then the app is not
            // brought forward.
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launch != null) {
                // A receiver's context is not an activity, so starting an activity from it needs a
                // new task.
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launch);
            }
        }

        // The callback is read when each intent arrives, so it follows whatever TokenService holds
        // at that moment.
        final NotificationCallback callback = TokenService.getCallback();
        if (callback == null) {
            Log.d(TAG, "No callback registered for " + action);
            return;
        }
        if (ACTION_ANSWER.equals(action))
            callback.onCallAccept(peerId, uuid, callerPeerId, sdp);
        else if (ACTION_DECLINE.equals(action))
            callback.onCallReject(uuid);
        else if (ACTION_LAUNCH.equals(action))
            callback.OnUnhandledIncomingCall(peerId, uuid, callerPeerId, sdp);
    }
}
