/*
 * Builds the call notification from the message data: the same extras go into three broadcasts to
 * CallReceiver, for answer, decline and tapping the notification, and the notification rings with
 * a bundled sound. The static currentCallSessionId carries the uuid of the last posted call from
 * one message to the next, which is how a later Reject is matched.
 */
package com.ralnerio.firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.ralnerio.CallReceiver;

import java.util.Map;

/**
 * Turns each data message into an incoming-call notification under a fixed ID, unless it is a
 * Reject, which cancels the current call's.
 */
public class PushNotification extends TokenService {
    private static final String TAG = "PushNotification";
    private static final String ChannelId = "Default";
    /**
     * Shared by every call, so a new call notification replaces the previous one and cancelling
     * needs no per-call ID.
     */
    public static final int NOTIFICATION_ID = 466;

    /**
     * Static, so it persists across service instances in the same process; every non-Reject
     * message overwrites it.
     */
    private static String currentCallSessionId = "";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "PushNotification Received");
        final NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        final Map<String, String> data = remoteMessage.getData();

        // Only a Reject whose uuid matches the last shown call cancels it. A null uuid never
        // matches; a Reject of another call changes nothing, and every other message continues
        // below.
        if (data.containsKey("Reject")) {
            if (currentCallSessionId.equalsIgnoreCase(data.get("uuid"))) {
                Log.d(TAG, "PushNotification Call Canceled " + data.get("uuid"));
                mNotificationManager.cancel(NOTIFICATION_ID);
            }
            return;
        }

        final String peerId = data.get("peerId");
        // Kept for the Reject path above, and also sent to CallReceiver as the callID extra.
        currentCallSessionId = data.get("uuid");
        final String rejectAt = data.get("rejectAt");
        final String callerPeerId = data.get("callerPeerId");
        final String protocolToken = data.get("protocolToken");
        final String sdp = data.get("sdp");

        final Context context = getApplicationContext();

        final Bundle extras = new Bundle();
        extras.putInt("notificationId", NOTIFICATION_ID);
        extras.putString("peerID", peerId);
        extras.putString("callID", currentCallSessionId);
        extras.putString("rejectAt", rejectAt);
        extras.putString("callerPeerId", callerPeerId);
        extras.putString("protocolToken", protocolToken);
        extras.putString("sdp", sdp);

        // Creating Intent to answer the call
        final Intent answerIntent = new Intent("com.ralnerio.callAnswer", null, context, CallReceiver.class);
        answerIntent.putExtras(extras);
        // Each PendingIntent has a distinct action, which keeps the three apart even if
        // getUniqueId returns the same value within one millisecond. FLAG_UPDATE_CURRENT puts this
        // call's extras into a matching pending intent.
        final PendingIntent answerPendingIntent = PendingIntent.getBroadcast(context, getUniqueId(), answerIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Creating Intent to reject the call
        final Intent declineIntent = new Intent("com.ralnerio.callDecline", null, context, CallReceiver.class);
        declineIntent.putExtras(extras);
        final PendingIntent declinePendingIntent = PendingIntent.getBroadcast(context, getUniqueId(), declineIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Creating Launch Intent
        final Intent launchIntent = new Intent("com.ralnerio.callLaunch", null, context, CallReceiver.class);
        launchIntent.putExtras(extras);
        final PendingIntent launchPendingIntent = PendingIntent.getBroadcast(context, getUniqueId(), launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        final Uri ringUri = Uri.parse("android.resource://" + getPackageName() + "/raw/ring2");

        final Resources resources = context.getResources();
        // The icon is looked up by name at run time; getIdentifier returns 0 when no drawable has
        // that name.
        final int iconDrawableResourceId = resources.getIdentifier("notification_icon", "drawable", context.getPackageName());

        NotificationCompat.Builder builder;
        // From Android O a notification must name a channel; the older constructor takes none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(this, ChannelId);
        } else {
            builder = new NotificationCompat.Builder(this);
        }
        builder = builder.setSmallIcon(iconDrawableResourceId)
                .setContentTitle(data.get("Title"))
                .setContentText(data.get("Message"))
                .setSound(ringUri)
                .setContentIntent(launchPendingIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(android.R.drawable.ic_menu_call, "Answer", answerPendingIntent)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Decline", declinePendingIntent)
                .setWhen(0)
                .setPriority(NotificationCompat.PRIORITY_MAX)

                .setOngoing(true);

        // Runs for every call message; creating a channel whose ID already exists is allowed and
        // keeps the user's settings for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(ChannelId,
                    "Incoming Call", NotificationManager.IMPORTANCE_HIGH);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            mNotificationManager.createNotificationChannel(channel);
        }
        final Notification notification = builder.build();
        // FLAG_INSISTENT repeats the sound until the notification is cancelled or opened, and
        // setOngoing stops it from being swiped away, so it stays until cancelled, for example by
        // a matching Reject.
        notification.flags |= Notification.FLAG_INSISTENT;
        mNotificationManager.notify(NOTIFICATION_ID, notification);
    }

    private int getUniqueId() {
        // Keeps the low 28 bits of the clock, so the cast is never negative: the largest result is
        // 0xFFFFFFF, 268435455.
        return (int) (System.currentTimeMillis() &  0xFFFFFFF);
    }

}
