package net.hockeyapp.android;

import android.content.Context;
import android.util.Log;

// Stand-in for the crash-report service's registration: it logs the registration.
public class b
{
	public static void a(Context context, String appId)
	{
		Log.i("HockeyApp", "registered " + appId + " for " + context);
	}
}
