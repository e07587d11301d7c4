package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

// Stand-in for the Facebook SDK's activity helper: makes the active session and hands share results to their callback.
public class UiLifecycleHelper
{
	// The share dialog waiting for its result.
	private FacebookDialog.PendingCall pendingCall = null;
	
	/**
	 * Activity and callback are ignored here, where the SDK's helper adds this callback to the
	 * active session on resume and removes it on pause.
	 */
	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback)
	{
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback callback)
	{
		if (pendingCall != null && requestCode == pendingCall.getRequestCode())
		{
			final FacebookDialog.PendingCall call = pendingCall;
			final Bundle results = data == null ? new Bundle() : data.getExtras();
			
			pendingCall = null;
			
			if (resultCode == Activity.RESULT_OK)
				callback.onComplete(call, results);
			else
				callback.onError(call, new FacebookException("Share failed or cancelled"), results);
		}
	}
	
	public void onCreate(Bundle savedInstanceState)
	{
		if (Session.getActiveSession() == null)
			Session.setActiveSession(new Session());
	}
	
	public void onDestroy()
	{
	}
	
	public void onPause()
	{
	}
	
	public void onResume()
	{
	}
	
	public void onSaveInstanceState(Bundle outState)
	{
	}
	
	public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall)
	{
		this.pendingCall = pendingCall;
	}
}
