/*
 * Holds one core per activity creation, which the activity, the view, the alarm receiver and the
 * tests all reach through getInstance. createInstance must run before anything asks for the core,
 * and buildEarlyModules must run before getNotifications returns anything but null. The current
 * activity is never stored here: each call reads it from PhoenixApplication, so the core follows
 * whichever activity last registered there. Activity results and saved state go on to the
 * FacebookManager singleton, while the notifications module is built and owned by the core itself.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import net.hockeyapp.android.CrashManager;

// The core of the game: owns the modules and what they share. Note, this is a singleton.
public class DCCore
{
	// The singleton instance.
	private static DCCore instance = null;
	
	// The application that keeps the current activity.
	private final PhoenixApplication application;
	
	// The state the activity was created with.
	private final Bundle savedInstanceState;
	
	// The local notifications module, built from the launching intent.
	private DMNotifications notifications = null;
	
	// Create the singleton for a newly created activity.
	public static DCCore createInstance(Activity activity, Bundle savedInstanceState)
	{
		// Each call replaces the earlier core, so a recreated activity gets a fresh core with its
		// own saved state. GameTest clears this field by reflection under the name instance, so
		// renaming it breaks the tests.
		instance = new DCCore((PhoenixApplication)activity.getApplication(), savedInstanceState);
		
		return instance;
	}
	
	// Get the singleton instance, or null before createInstance.
	public static DCCore getInstance()
	{
		return instance;
	}
	
	// Run on the UI thread, from any thread.
	public static void runOnUiThread(Runnable runnable)
	{
		// A new Handler on the main looper always queues the runnable, so even a caller already on
		// the UI thread sees it run later rather than inline.
		new Handler(Looper.getMainLooper()).post(runnable);
	}
	
	// Constructor
	private DCCore(PhoenixApplication application, Bundle savedInstanceState)
	{
		this.application = application;
		this.savedInstanceState = savedInstanceState;
	}
	
	// Forward activity results to the modules.
	public void activityResult(int requestCode, int resultCode, Intent data)
	{
		FacebookManager.getInstance().activityResult(requestCode, resultCode, data);
	}
	
	// The back button finishes the game.
	public void backPressed()
	{
		getActivity().finish();
	}
	
	// Build the modules that must exist early in onCreate.
	public void buildEarlyModules()
	{
		final Activity activity = getActivity();
		final Intent intent = activity.getIntent();
		
		FacebookManager.getInstance().create(activity, savedInstanceState);
		
		// The launching intent's action and extras let the notifications module tell a
		// notification tap from a plain launch.
		notifications = new DMNotifications(activity, intent.getAction(), intent.getExtras());
		
		// Called only so that the remote notifications singleton exists from the start.
		GoogleRemoteNotifications.getInstance();
	}
	
	public Activity getActivity()
	{
		return application.getActivity();
	}
	
	public PhoenixApplication getApplication()
	{
		return application;
	}
	
	// The application's meta-data, or null when there is none.
	public Bundle getMetadataBundle()
	{
		try
		{
			// metaData is null when the manifest gives no meta-data entries, and the catch covers
			// a package name the manager cannot find.
			return application.getPackageManager().getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA).metaData;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return null;
		}
	}
	
	public DMNotifications getNotifications()
	{
		return notifications;
	}
	
	// Screenshots are narrowed to this width.
	public int getScreenshotWidth()
	{
		// ActivityTest shows views wider than this scaled down to it with their aspect kept, and
		// narrower views keeping their own width.
		return 960;
	}
	
	// JPEG quality of screenshots, from 0 to 1.
	public float getScreenshotQuality()
	{
		return 0.8f;
	}
	
	// The game's private preferences.
	public SharedPreferences getSharedPreferences()
	{
		// Every call opens the same file by name, so values written through one returned object
		// are seen through later ones; the remote notifications tests read the registration id and
		// version code from here.
		return application.getSharedPreferences("Phoenix", Context.MODE_PRIVATE);
	}
	
	// Save the modules' state.
	public void saveInstanceState(Bundle outState)
	{
		FacebookManager.getInstance().saveInstanceState(outState);
	}
	
	// Register crash reporting for this activity.
	public void setupCrashManager(String appId)
	{
		// Registers with whatever activity the application holds now, so it must run after the
		// activity has set itself there.
		CrashManager.register(getActivity(), appId);
	}
}
