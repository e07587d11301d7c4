/*
 * Holds the one activity reference that DCCore.getActivity reads, so the core sees whatever
 * activity last called setActivity.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.app.Application;

// The game's application: keeps the activity that is currently running the game.
public class PhoenixApplication extends Application
{
	// The current activity, or null before the first one registers.
	private Activity activity = null;
	
	public Activity getActivity()
	{
		return activity;
	}
	
	public void setActivity(Activity activity)
	{
		this.activity = activity;
	}
}
