package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

// Stand-in for Google Play services' availability check: asks the device whether the services package is installed.
public class GooglePlayServicesUtil
{
	// 0 when available, 1 when missing.
	public static int isGooglePlayServicesAvailable(Context context)
	{
		// No outdated or disabled result here, unlike Play services.
		try
		{
			context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
			return 0;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return 1;
		}
	}
}
