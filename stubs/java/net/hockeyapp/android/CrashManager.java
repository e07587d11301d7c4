package net.hockeyapp.android;

import android.content.Context;
import android.util.Log;

// Stand-in for the crash-report service's registration: it logs the registration.
public class CrashManager
{
	public static void register(Context context, String appId)
	{
		// Only logs here, where HockeyApp's register also looks for stored crash reports to send.
		Log.i("HockeyApp", "registered " + appId + " for " + context);
	}
}
