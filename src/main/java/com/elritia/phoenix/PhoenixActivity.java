package com.elritia.phoenix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import net.hockeyapp.android.CrashManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Here we can capture all activity calls.
 * Note: all of these calls are ignored while the activity is disabled.
 */
public class PhoenixActivity extends Activity
{
	// Should we allow the display to sleep?
	private boolean displaySleep = true;
	
	// True when this window is actively focused.
	private boolean windowHasFocus = false;
	
	// Our handle to the view.
	private PhoenixView view = null;
	
	// Holds a reference to a local screenshot when one has been taken.
	private File screenshot = null;
	
	// Disable if we're not running for any reason...
	private boolean enabled = true;
	
	// Disable us (can run later...)
	public void disable()
	{
		enabled = false;
	}
	
	// Enable us
	public void enable()
	{
		enabled = true;
	}
	
	// Get or set whether we allow the display to sleep.
	public boolean getDisplaySleep()
	{
		return displaySleep;
	}
	
	// Gets our screenshot.
	public File getScreenshot()
	{
		return screenshot;
	}
	
	public void setDisplaySleep(boolean value)
	{
		displaySleep = value;
		
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// This reads the field on the UI thread, so if it is set twice quickly the last
				// value wins.
				if (displaySleep)
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				else
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}
	
	/** Called when a launched activity returns a result. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if (enabled)
			DCCore.getInstance().activityResult(requestCode, resultCode, data);
	}
	
	/** Called when the hardware back button is pressed in Android. */
	@Override
	public void onBackPressed()
	{
		if (enabled)
			DCCore.getInstance().backPressed();
	}
	
	/** Called by android when this Activity is created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Set before super so the hardware volume keys adjust the music stream from the start.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		super.onCreate(savedInstanceState);
		
		if (enabled)
		{
			// Run the optional PhoenixLoader through reflection.
			try
			{
				// doLoad is called as a static method. If the class or method is absent, startup
				// just prints the trace and continues.
				Class.forName("com.elritia.phoenix.PhoenixLoader").getMethod("doLoad").invoke(null);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			// Register this activity with the application.
			((PhoenixApplication)this.getApplication()).setActivity(this);

			final DCCore core;
			
			try
			{
				core = DCCore.createInstance(this, savedInstanceState);
			}
			catch (Exception e)
			{
				// Absolute failure to launch.
				Log.e("Phoenix", "Failed to create DCCore: " + e.getMessage());
				
				e.printStackTrace();
				
				// Without a core there is no view: disabled, the later calls skip it.
				disable();
				return;
			}

			core.buildEarlyModules();
			
			// Keep immersive mode on whenever the system UI shows up again.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				// A visibility of 0 means the system bars came back. Immersion is reapplied only
				// while the window is focused.
				getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
				{
					@Override
					public void onSystemUiVisibilityChange(int visibility)
					{
						// If we're no longer immersive and we're focused, refresh the immersion.
						if (visibility == 0 && windowHasFocus)
							applyImmersiveMode();
					}
				});
			}
			
			// Set up HockeyApp's crash log management.
			final Bundle metadata = DCCore.getInstance().getMetadataBundle();
			
			if (metadata != null)
			{
				final String appId = metadata.getString("com.elritia.phoenix.HOCKEY_APP_ID");
				
				if (appId != null)
					core.setupCrashManager(appId);
			}
			
			// Turn on immersive mode, which actually requires WindowFocusChanged to be called first.
			onWindowFocusChanged(true);
			
			// Put the PhoenixView in our activity!
			view = new PhoenixView(getApplication());

			setContentView(view);
		}
	}
	
	// Remove the cache file from a successful message post.
	public void clearScreenshot()
	{
		if (screenshot != null)
		{
			// The result of delete is ignored. The reference is cleared either way.
			screenshot.delete();
			
			screenshot = null;
		}
	}
	
	/** Called when this activity is destroyed. */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		if (enabled)
			view.onDestroy(this);
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		
		if (enabled)
			view.onNewIntent(this, intent);
	}
	
	/** Called when the system is about to start resuming another activity. */
	@Override
	protected void onPause()
	{
		super.onPause();
		
		if (enabled)
			view.onPause(this);
	}
	
	/** Called after onStop when the current activity is being re-displayed to the user (the user has navigated back to it). It will be followed by onStart and then onResume. */
	@Override
	protected void onRestart()
	{
		super.onRestart();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/** Called when the activity will start interacting with the user. */
	@Override
	protected void onResume()
	{
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		super.onResume();
		
		if (enabled)
		{
			view.onResume(this);
			
			// The activity is re-registered on every resume while enabled.
			DCCore.getInstance().getApplication().setActivity(this);
		}
		
		// This runs even while the activity is disabled, when there is a core.
		final DCCore core = DCCore.getInstance();
		final Bundle metadata = core != null ? core.getMetadataBundle() : null;
		
		if (metadata != null)
		{
			final String appId = metadata.getString("com.elritia.phoenix.HOCKEY_APP_ID");
			
			if (appId != null)
				CrashManager.register(this, appId);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		if (enabled)
		{
			DCCore.getInstance().saveInstanceState(outState);
		}
	}
	
	/** Called when this activity becomes visible. */
	@Override
	protected void onStart()
	{
		super.onStart();
		
		if (enabled)
			view.onStart(this);
	}
	
	/** Called when this activity is no longer visible. */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		if (enabled)
			view.onStop(this);
	}
	
	// Fired during focus change to update our immersive mode setting.
	@Override
	public void onWindowFocusChanged (boolean hasFocus)
	{
		// Stored first so the visibility listener sees the current focus state.
		windowHasFocus = hasFocus;
		
		super.onWindowFocusChanged(hasFocus);
		
		// The view doesn't exist until onCreate has set it up.
		if (view != null)
			view.onWindowFocusChanged(this, hasFocus);
		
		// Turn on immersive mode when we're focused.
		if (hasFocus)
			applyImmersiveMode();
	}
	
	// Save pixels to an android cache file.
	public void takeScreenshot()
	{
		final Bitmap source = view.takeScreenshot();
		
		if (source != null)
		{
			final DCCore core = DCCore.getInstance();
			final int desiredWidth = core.getScreenshotWidth();
			// The width is only ever reduced, with the aspect kept: a 1920x1080 source with
			// desiredWidth 960 becomes 960x540.
			final Bitmap scaled = desiredWidth < source.getWidth() ? Bitmap.createScaledBitmap(source, desiredWidth, (int)((float)desiredWidth / source.getWidth() * source.getHeight()), true) : source;
			
			try
			{
				// createTempFile gives a unique name inside the cache directory.
				final File file = File.createTempFile("screenshot", ".jpg", this.getCacheDir());
				final OutputStream stream = new FileOutputStream(file);
				
				try
				{
					// Quality is a fraction scaled to 0..100, e.g. 0.8 gives 80.
					scaled.compress(Bitmap.CompressFormat.JPEG, (int)(core.getScreenshotQuality() * 100.0f), stream);
					
					stream.flush();
				}
				finally
				{
					stream.close();
				}
				
				// The field is set only after a successful write, so a failed write keeps the
				// previous value.
				screenshot = file;
			}
			catch (Exception e)
			{
			}
		}
	}
	
	// Applies immersive mode if the device supports it.
	private void applyImmersiveMode()
	{
		final View decorView = getWindow().getDecorView();
		
		// The flags depend on API level: 19+ uses sticky immersive; 16-18 uses low profile with
		// fullscreen layout; 14-15 uses low profile only; below 14, nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
	}
}
