/*
 * Launches the game under Robolectric and checks what the activity wires up. Both the core and the
 * application must hold the activity, each native init call must reach the engine once, and the
 * view and immersive mode must be set. Lifecycle calls must reach the modules only while the
 * activity is enabled, and screenshots must be written as scaled JPEG files in the cache
 * directory.
 */
package com.elritia.phoenix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.elritia.phoenix.engine.Engine;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class ActivityTest extends GameTest
{
	@Test
	public void start() throws Exception
	{
		final PhoenixActivity activity = launch(launcherIntent()).get();
		
		assertSame(activity, DCCore.getInstance().getActivity());
		assertSame(activity, ((PhoenixApplication)activity.getApplication()).getActivity());
		// Engine.received returns one entry per call of the named native method, so a count of 1
		// shows the module started exactly once for this launch.
		assertEquals(1, Engine.received("FacebookManager.nativeInit").size());
		assertEquals(1, Engine.received("DMNotifications.nativeInit").size());
		assertTrue(((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0) instanceof PhoenixView);
		assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
		// Crash reporting registered at create and at resume.
		assertEquals(2, ShadowLog.getLogsForTag("HockeyApp").size());
		
		// Profile pictures are answered only by the main loop.
		FacebookManager.getInstance().requestProfileImage("1001", 8, 8);
		// The request only queues work, so framesUntil has to advance the looper until a main-loop
		// frame delivers the answer.
		framesUntil(() -> Engine.received("nativeProcessImageRequest").size() == 1);
	}
	
	@Test
	public void lifecycleReachesTheModulesOnlyWhileEnabled()
	{
		final ActivityController<PhoenixActivity> controller = launch(launcherIntent());
		final DMNotifications notifications = DCCore.getInstance().getNotifications();
		
		assertTrue(notifications.isActive());
		controller.pause().stop();
		assertFalse(notifications.isActive());
		controller.restart().start().resume().saveInstanceState(new Bundle());
		assertTrue(notifications.isActive());
		
		// While the activity is disabled, pause does not reach the modules, so the module stays
		// active and back does not finish the activity; after enable, both behave normally again.
		controller.get().disable();
		controller.pause();
		assertTrue(notifications.isActive());
		controller.get().onBackPressed();
		assertFalse(controller.get().isFinishing());
		
		controller.get().enable();
		controller.resume().pause();
		assertFalse(notifications.isActive());
		controller.get().onBackPressed();
		assertTrue(controller.get().isFinishing());
		controller.stop().destroy();
	}
	
	@Test
	public void displaySleep() throws Exception
	{
		final PhoenixActivity activity = launch(launcherIntent()).get();
		
		activity.setDisplaySleep(false);
		// framesUntil lets any queued UI work run before the window flag is checked, instead of
		// checking right after the setter.
		framesUntil(() -> (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertFalse(activity.getDisplaySleep());
		
		activity.setDisplaySleep(true);
		framesUntil(() -> (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0);
		assertTrue(activity.getDisplaySleep());
	}
	
	@Test
	public void screenshotIsNarrowedToItsWidthAndCleared() throws Exception
	{
		final PhoenixActivity activity = launch(launcherIntent()).get();
		final View view = ((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
		
		// Without a size there is nothing to take.
		view.layout(0, 0, 0, 0);
		activity.takeScreenshot();
		assertNull(activity.getScreenshot());
		
		// Scaling 1920 x 1080 to the 960 width keeps the ratio: 1080 * 960 / 1920 = 540.
		view.layout(0, 0, 1920, 1080);
		activity.takeScreenshot();
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// inJustDecodeBounds fills only the size fields of options, without allocating the pixels.
		BitmapFactory.decodeFile(activity.getScreenshot().getPath(), options);
		// A JPEG starts with FF D8.
		assertArrayEquals(new byte[] { (byte)0xff, (byte)0xd8 }, Arrays.copyOf(Files.readAllBytes(activity.getScreenshot().toPath()), 2));
		assertEquals(960, options.outWidth);
		assertEquals(540, options.outHeight);
		assertEquals(activity.getCacheDir(), activity.getScreenshot().getParentFile());
		
		// A narrower view keeps its size.
		view.layout(0, 0, 640, 480);
		activity.takeScreenshot();
		BitmapFactory.decodeFile(activity.getScreenshot().getPath(), options);
		// The same options object is reused, and decodeFile overwrites outWidth with the new
		// file's width.
		assertEquals(640, options.outWidth);
		
		final File file = activity.getScreenshot();
		activity.clearScreenshot();
		assertNull(activity.getScreenshot());
		// clearScreenshot deletes the file as well as forgetting its path.
		assertFalse(file.exists());
	}
}
