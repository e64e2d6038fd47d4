/*
 * Forwards connectivity changes to a callback as ordinals of InternetState. It registers itself
 * for the connectivity broadcast when constructed and stays registered until close is called.
 */
package com.ralnerio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

public class WifiNotifier extends BroadcastReceiver {
	
	public interface ICallback {
		public void  StateChanged(int state);
	}
	
	private static final String TAG = "WifiNotifier";
	
	private ICallback mCallback; 
	private Context mContext; 
	
	/**
	 * Starts as UNKNOWN and is read only for the log line in stateChange.
	 */
	private InternetState mState = InternetState.UNKNOWN;
	
	public WifiNotifier (Context context, ICallback callback) {
		
		mContext = context;
		mCallback = callback;

		context.registerReceiver(this, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
	}
	
	public void close() {
		
		// mContext is cleared here, so close can be called only once.
		mContext.unregisterReceiver(this);
		mContext = null;
	}
	
	private void  stateChange(InternetState state) {
		
		Log.d(TAG, "State Changed from [" + mState + "] to [" + state + "]");
		
		mState = state;
		
		// The callback gets the state's ordinal, so the values it sees follow InternetState's
		// declaration order.
		mCallback.StateChanged(state.ordinal());
	}
	
	public void onReceive(Context context, Intent intent) {

        // A broadcast without this extra counts as connected. Every broadcast calls the callback,
        // even when the state has not changed.
        boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        
        if (noConnectivity) {
        	stateChange(InternetState.NOT_CONNECTED);
        }

        else {
        	stateChange(InternetState.CONNECTED);
        }       
    }
}
