/*
 * Drives a main loop on the UI thread by reposting one Runnable every 16 ms between onResume and
 * onPause; each frame polls the Facebook manager and saves any pending remote registration id. The
 * lifecycle calls reach the notifications module through DCCore, so DCCore must have built its
 * early modules before the first resume. takeScreenshot renders the view into an offscreen bitmap.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

// The game's view. The native engine draws into it; here it forwards the activity's calls and runs
// the main loop while the activity is resumed.
public class PhoenixView extends View
{
	// The time between frames of the main loop, in milliseconds.
	private static final int FRAME_MILLIS = 16;
	
	private final Handler handler = new Handler(Looper.getMainLooper());
	
	// One frame of the main loop.
	private final Runnable frame = new Runnable()
	{
		@Override
		public void run()
		{
			FacebookManager.getInstance().update();
			GoogleRemoteNotifications.getInstance().saveRegistrationId();
			
			// Reposting at the end keeps one pending frame per loop, and only onPause removing
			// this runnable stops the loop.
			handler.postDelayed(this, FRAME_MILLIS);
		}
	};
	
	public PhoenixView(Context context)
	{
		super(context);
	}
	
	public void onDestroy(Activity activity)
	{
		FacebookManager.getInstance().destroy();
	}
	
	public void onNewIntent(Activity activity, Intent intent)
	{
		DCCore.getInstance().getNotifications().newIntent(activity, intent);
	}
	
	public void onPause(Activity activity)
	{
		handler.removeCallbacks(frame);
		
		DCCore.getInstance().getNotifications().pause(activity);
		FacebookManager.getInstance().pause();
	}
	
	public void onResume(Activity activity)
	{
		DCCore.getInstance().getNotifications().resume(activity);
		FacebookManager.getInstance().resume();
		
		// Posting with a delay instead of running a frame now means the first frame comes 16 ms
		// after resume.
		handler.postDelayed(frame, FRAME_MILLIS);
	}
	
	public void onStart(Activity activity)
	{
	}
	
	public void onStop(Activity activity)
	{
	}
	
	public void onWindowFocusChanged(Activity activity, boolean hasFocus)
	{
	}
	
	// What the view shows, or null while it has no size.
	public Bitmap takeScreenshot()
	{
		if (getWidth() == 0 || getHeight() == 0)
			return null;
		
		// ARGB_8888 uses four bytes per pixel, so a 1920 x 1080 view takes 8,294,400 bytes before
		// any scaling.
		final Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		
		draw(new Canvas(bitmap));
		
		return bitmap;
	}
}
