/*
 * Base for the Robolectric tests. Before each test it nulls the static singletons by reflection
 * and clears the engine's record, so every test starts like a fresh process. launch runs the
 * activity through its start-up lifecycle, and framesUntil advances the main looper in 20 ms steps
 * for up to 500 tries.
 */
package com.elritia.phoenix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.elritia.phoenix.engine.Engine;
import com.facebook.Session;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

// Starts the game as Android's launcher does, with the singletons of an earlier test gone.
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest
{
	@Before
	public void newProcess() throws Exception
	{
		// The field names are fixed strings, so renaming any of these fields breaks every test.
		for (Class<?> type : new Class<?>[] { DCCore.class, FacebookManager.class, GoogleRemoteNotifications.class })
			clear(type, "instance");
		
		clear(Session.class, "active");
		clear(Session.class, "signedIn");
		Engine.clear();
	}
	
	static void clear(Class<?> type, String name) throws Exception
	{
		final Field field = type.getDeclaredField(name);
		
		field.setAccessible(true);
		// Passing null as the instance is how a static field is set.
		field.set(null, null);
	}
	
	static Intent launcherIntent()
	{
		return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.elritia.phoenix");
	}
	
	static ActivityController<PhoenixActivity> launch(Intent intent)
	{
		// setup drives create, start, postCreate, resume and visible in that order.
		return Robolectric.buildActivity(PhoenixActivity.class, intent).setup();
	}
	
	static void install(String packageName)
	{
		final PackageInfo info = new PackageInfo();
		
		info.packageName = packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}
	
	// Runs main-loop frames until the condition holds.
	static void framesUntil(Callable<Boolean> condition) throws Exception
	{
		for (int i = 0; i < 500; i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			
			if (condition.call())
				return;
			
			// The real sleep gives background threads, such as picture downloads, time to finish.
			// 500 tries allow 10 s of looper time and at least 5 s of real time.
			Thread.sleep(10);
		}
		
		fail("timed out");
	}
}
