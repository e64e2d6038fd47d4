/*
 * Hosts the Unity player and wires up app services at creation: it initialises Firebase, requests
 * camera, fine location and audio permissions, registers itself with ContextManager and starts
 * AudioManager. Each launching or new intent is handed to DeepLinkHandler once, when the activity
 * resumes.
 */
package com.ralnerio;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.FirebaseApp;
import com.ralnerio.firebase.PushNotification;
import com.ralnerio.webrtc.AudioManager;

import java.util.ArrayList;

public class WorkLinkActivity extends UnityPlayerActivity {

	private DeepLinkHandler deepLinkHandler;
	private AudioManager audioManager;
	private Intent lastHandledIntent;
	private static AppCompatActivity currentActivity;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		FirebaseApp.initializeApp(this);
		super.onCreate(savedInstanceState);
		this.SetupActivity(this);
	}

	@Override
	protected void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		// onResume runs after onNewIntent and reads getIntent, so replacing the intent here lets
		// the new link be handled.
		setIntent(newIntent);
	}

	@Override
	protected void onResume() {
		super.onResume();

		Intent intent = getIntent();

		if (intent == null) return;
		// Compares object identity, so resuming with an intent that was already handled, such as
		// returning from another app, does not resolve the same link again.
		if (intent == lastHandledIntent) return;

		lastHandledIntent = intent;
		deepLinkHandler.ResolveReceivedDeepLink(intent);
	}

	/**
	 * deepLinkHandler is created here, so this must run before onResume; getURL and
	 * setURLCallbackProxy need it as well. The activity stored in ContextManager is the lifecycle
	 * owner UploadSessionManager observes with.
	 */
	public void SetupActivity(AppCompatActivity cur){
		deepLinkHandler = new DeepLinkHandler(this);
		this.RequestMissingPermissions(cur);
		ContextManager.setContext(cur.getApplicationContext());
		ContextManager.setActivity(cur);
		currentActivity = cur;
		this.audioManager = new AudioManager(cur.getApplicationContext());
		audioManager.start();
	}

	private void RequestMissingPermissions(Activity cur){
		if (Build.VERSION.SDK_INT < 8) return;
		ArrayList<String> missingPermissions = GetMissingPermissions(cur);
		if (missingPermissions.size() > 0){
			String[] permissionsArr = new String[missingPermissions.size()];
			missingPermissions.toArray(permissionsArr);
			ActivityCompat.requestPermissions(cur, permissionsArr,0);
		}
	}

	/**
	 * Collects only the permissions among camera, fine location and audio that are not yet
	 * granted; an empty list means no request is made.
	 */
	private ArrayList<String> GetMissingPermissions(Activity cur){
		ArrayList<String> missingPermissions = new ArrayList<>();
		if (ContextCompat.checkSelfPermission(cur, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
			missingPermissions.add(android.Manifest.permission.CAMERA);

		if (ContextCompat.checkSelfPermission(cur,
				android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			missingPermissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION);

		if (ContextCompat.checkSelfPermission(cur,
				android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
			missingPermissions.add(android.Manifest.permission.RECORD_AUDIO);

		return missingPermissions;
	}

	public String getURL(){
		return this.deepLinkHandler.getURL();
	}

	public void setURLCallbackProxy(URLChangeNotifier cb){
		this.deepLinkHandler.setURLCallbackProxy(cb);
	}

	/**
	 * Requires SetupActivity to have stored a context in ContextManager. Only the notification
	 * posted under PushNotification.NOTIFICATION_ID is cancelled.
	 */
	public static void CancelAllNotifications(){
		NotificationManager notificationManager =
				(NotificationManager) ContextManager.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(PushNotification.NOTIFICATION_ID);
	}
}
