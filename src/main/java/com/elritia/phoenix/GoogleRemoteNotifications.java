package com.elritia.phoenix;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

// Manages Google Remote Notifications.
public class GoogleRemoteNotifications
{
	// The singleton instance.
	private static volatile GoogleRemoteNotifications instance = null;
	
	// Reference to our GCM instance.
	private GoogleCloudMessaging gcmClient = null;
	
	// The result of the last registration.
	private String registrationId = null;
	
	// Get the singleton instance (Creates one if there isn't one.)
	public static GoogleRemoteNotifications getInstance()
	{
		if (instance == null)
			instance = new GoogleRemoteNotifications();
		
		return instance;
	}
	
	// Constructor
	private GoogleRemoteNotifications()
	{
		// Make sure we're using good Google Play services (0 means available).
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(DCCore.getInstance().getApplication()) == 0)
		{
			final Activity activity = DCCore.getInstance().getActivity();
			
			gcmClient = GoogleCloudMessaging.getInstance(activity);
			
			final SharedPreferences preferences = DCCore.getInstance().getSharedPreferences();
			final int savedVersionCode = preferences.getInt("CurrentVersionCode", Integer.MIN_VALUE);
			final int installedVersionCode = getInstalledVersionCode();
			
			// A stored id is reused only if the version code saved with it matches the installed
			// one. For example, saved 41 and installed 42 gives "" and a fresh registration.
			String existing = savedVersionCode == installedVersionCode ? preferences.getString("GCMRegistrationID", "") : "";
			
			if (existing.isEmpty())
			{
				DCCore.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						new AsyncTask()
						{
							private Void register()
							{
								try
								{
									final Bundle metadata = DCCore.getInstance().getMetadataBundle();
									// Missing metadata gives an empty sender id.
									final String senderId = (metadata == null) ? "" : metadata.getString("com.elritia.phoenix.GoogleRemoteNotifications.SenderID");
									
									// This runs on a background thread. Any exception leaves
									// registrationId null, so saveRegistrationId() stores nothing.
									registrationId = gcmClient.register(senderId);
								}
								catch (Exception e) {}
								return null;
							}
							  
							@Override
							protected Object doInBackground(Object[] params)
							{
								return register();
							}
						}.execute();
					}
				});
			}
		}
	}
	
	// Returns the version code of the current package, or Integer.MIN_VALUE if unsuccessful.
	private static int getInstalledVersionCode()
	{
		// Integer.MIN_VALUE marks a failed lookup. It also equals the default used when no version
		// was saved.
		int installedVersionCode = Integer.MIN_VALUE;
		
		try
		{
			final Activity activity = DCCore.getInstance().getActivity();
			PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			
			installedVersionCode = packageInfo.versionCode;
		}
		catch (Exception e) {}
		
		return installedVersionCode;
	}
	
	// Forwards a registration id to native code.
	private native void nativeProcessRegistrationID(String registrationId);
	
	// Stores a newly received registration id and passes it to native code.
	public final void saveRegistrationId()
	{
		// Has GCM refreshed or completed a new registration for us?
		if (registrationId != null)
		{
			// Send it upstream, man.
			final SharedPreferences.Editor editor = DCCore.getInstance().getSharedPreferences().edit();
			
			// The version is saved alongside the id so the constructor can discard the id after an
			// upgrade.
			editor.putInt("CurrentVersionCode", getInstalledVersionCode());
			editor.putString("GCMRegistrationID", registrationId);
			
			editor.commit();
			
			nativeProcessRegistrationID(registrationId);
			
			// Clearing the id means each one is saved and forwarded once.
			registrationId = null;
		}
	}
}
