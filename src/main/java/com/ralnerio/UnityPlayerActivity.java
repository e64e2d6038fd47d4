/*
 * Hosts the Unity engine in an activity. The player view is made and focused in onCreate, resumed
 * and paused right after the activity's own calls, and destroyed just before the activity's
 * teardown.
 */
package com.ralnerio;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.unity3d.player.UnityPlayer;

/**
 * Creates the Unity engine's view, shows it, and passes it the activity's lifecycle.
 */
public class UnityPlayerActivity extends AppCompatActivity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mUnityPlayer.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mUnityPlayer.pause();
    }

    @Override
    protected void onDestroy() {
        // The player is destroyed before super.onDestroy, while the activity is still intact.
        mUnityPlayer.destroy();
        super.onDestroy();
    }
}
