/*
 * Tests how PushNotification turns data messages into an incoming-call notification, and how its
 * actions and token events reach a NotificationCallback. setUp starts the app, builds the service,
 * registers a recording callback and clears any started activities. tearDown unregisters the
 * callback, so none carries into another test. Each callback call is recorded as a line of text,
 * and the lines are compared in order.
 */
package com.ralnerio.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ralnerio.Host;
import com.ralnerio.WorkLinkActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    /**
     * Records every callback call in arrival order, one line each.
     */
    private final List<String> calls = new ArrayList<>();
    private ShadowNotificationManager notifications;
    private PushNotification push;

    /**
     * Each method writes its name and arguments, so a test can tell which path fired and with what
     * data.
     */
    private final NotificationCallback unity = new NotificationCallback() {
        public void onNewToken(String token) {
            calls.add("token " + token);
        }

        public void OnUnhandledIncomingCall(String peerId, String uuid, String callerPeerID, String sdp) {
            calls.add("unhandled " + peerId + " " + uuid + " " + callerPeerID + " " + sdp);
        }

        public void onCallAccept(String peerId, String uuid, String callerPeerID, String sdp) {
            calls.add("accept " + peerId + " " + uuid + " " + callerPeerID + " " + sdp);
        }

        public void onCallReject(String uuid) {
            calls.add("reject " + uuid);
        }
    };

    @Before
    public void setUp() {
        Host.startApp();
        Application app = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // setupService runs onCreate, so the service can take messages directly.
        push = Robolectric.setupService(PushNotification.class);
        TokenService.RegisterCallback(unity);
        // Drops activities started during app start-up, so later checks see only those the
        // notifications start.
        shadowOf(app).clearNextStartedActivities();
    }

    @After
    public void tearDown() {
        TokenService.UnregisterCallback();
    }

    private Notification call(String uuid) {
        // A call message carries the peer, uuid, caller, SDP and the shown title and text.
        push.onMessageReceived(new RemoteMessage.Builder("app").addData("peerId", "peer1").addData("uuid", uuid)
                .addData("callerPeerId", "caller7").addData("sdp", "v=0").addData("Title", "Alice")
                .addData("Message", "is calling").build());
        // The shown notification is read back by its fixed ID.
        return notifications.getNotification(PushNotification.NOTIFICATION_ID);
    }

    @Test
    public void aCallIsShownUntilItsRejectArrives() {
        Notification notification = call("call-1");
        assertEquals("Alice", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("is calling", notification.extras.getString(Notification.EXTRA_TEXT));
        // Two actions, answer first and decline second; the intents test relies on this order.
        assertEquals("Answer", notification.actions[0].title);
        assertEquals("Decline", notification.actions[1].title);

        // Only a Reject of the call shown cancels it.
        push.onMessageReceived(new RemoteMessage.Builder("app").addData("Reject", "1").addData("uuid", "call-0").build());
        // A Reject for another uuid leaves the shown call in place.
        assertEquals("Alice", notifications.getNotification(PushNotification.NOTIFICATION_ID).extras.getString(Notification.EXTRA_TITLE));
        push.onMessageReceived(new RemoteMessage.Builder("app").addData("Reject", "1").addData("uuid", "call-1").build());
        assertNull(notifications.getNotification(PushNotification.NOTIFICATION_ID));

        call("call-2");
        // CancelAllNotifications clears the call without any Reject message.
        WorkLinkActivity.CancelAllNotifications();
        assertNull(notifications.getNotification(PushNotification.NOTIFICATION_ID));
    }

    @Test
    public void theNotificationsIntentsReachTheCallback() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each call replaces the notification under the same ID, so the answer, decline and tap
        // intents come from three separate posts.
        PendingIntent[] intents = {call("c").actions[0].actionIntent, call("c").actions[1].actionIntent, call("c").contentIntent};
        for (PendingIntent intent : intents) {
            // Posts the call again before each send, so the check below shows that this intent
            // removed it.
            call("c");
            intent.send();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(notifications.getNotification(PushNotification.NOTIFICATION_ID));
        }
        // Answer reaches onCallAccept, decline reaches onCallReject with only the uuid, and a tap
        // reaches OnUnhandledIncomingCall.
        assertEquals(Arrays.asList("accept peer1 c caller7 v=0", "reject c", "unhandled peer1 c caller7 v=0"), calls);
        // Answering and opening the call bring the app to the front; declining does not.
        assertEquals(WorkLinkActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(WorkLinkActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void tokensReachTheRegisteredCallbackOnly() throws Exception {
        // Firebase hands every messaging event to the one service resolved for its action.
        Application app = RuntimeEnvironment.getApplication();
        // Resolves the service declared for the messaging action instead of naming a class, so the
        // test uses whatever the manifest declares.
        ResolveInfo resolved = app.getPackageManager().resolveService(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        FirebaseMessagingService service = (FirebaseMessagingService) Robolectric.setupService(
                Class.forName(resolved.serviceInfo.name).asSubclass(Service.class));
        // The first token reaches the registered callback. After UnregisterCallback, the second
        // token is dropped.
        service.handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "t1"));
        TokenService.UnregisterCallback();
        service.handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "t2"));
        assertEquals(Arrays.asList("token t1"), calls);

        // No Google Play services here: the request ends in the failure listener.
        TokenService.StartGetToken();
        Host.idleUntil(() -> ShadowLog.getLogsForTag("TokenService").stream()
                .anyMatch(log -> log.msg.startsWith("Failed to retrieve token")));
        // The failed request adds nothing to the callback record.
        assertTrue(calls.size() == 1);
    }
}
