/*
 * Checks remote notification registration through the shared preferences and the registration id
 * handed to the engine. Registration needs the com.google.android.gms package installed and the
 * SenderID meta-data entry. The id is stored with the version code and kept until that code
 * changes.
 */
package com.elritia.phoenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import com.elritia.phoenix.engine.Engine;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

public class RemoteNotificationsTest extends GameTest
{
	static SharedPreferences preferences()
	{
		return DCCore.getInstance().getSharedPreferences();
	}
	
	static String registered() throws Exception
	{
		// The main loop's frames save the id, so it arrives only after framesUntil has run frames.
		framesUntil(() -> Engine.received("nativeProcessRegistrationID").size() == 1);
		return (String)Engine.received("nativeProcessRegistrationID").get(0)[0];
	}
	
	// Gives a registration, were one made, the time to arrive.
	static void settle() throws Exception
	{
		// The real sleep lets a background registration finish, and a second of looper time then
		// runs the frames that would deliver it.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}
	
	@Test
	public void registersAndStoresTheIdWithTheVersionOnce() throws Exception
	{
		install("com.google.android.gms");
		launch(launcherIntent());
		
		final String id = registered();
		// Only the id's prefix is fixed, so the test checks that and leaves the rest free.
		assertTrue(id.startsWith("123456789012:"));
		assertEquals(id, preferences().getString("GCMRegistrationID", null));
		// The stored version code is 1, so a stored 0 later reads as a different version.
		assertEquals(1, preferences().getInt("CurrentVersionCode", 0));
		settle();
		assertEquals(1, Engine.received("nativeProcessRegistrationID").size());
	}
	
	@Test
	public void storedIdIsKeptForTheSameVersionAndRenewedAfterAnUpgrade() throws Exception
	{
		install("com.google.android.gms");
		launch(launcherIntent());
		final String first = registered();
		
		newProcess();
		launch(launcherIntent());
		settle();
		// With the same version code, the stored id is reused and the engine gets nothing.
		assertTrue(Engine.received("nativeProcessRegistrationID").isEmpty());
		assertEquals(first, preferences().getString("GCMRegistrationID", null));
		
		// Writing 0 makes the stored version differ from the running one, which forces a new
		// registration.
		preferences().edit().putInt("CurrentVersionCode", 0).commit();
		newProcess();
		launch(launcherIntent());
		final String renewed = registered();
		assertNotEquals(first, renewed);
		assertEquals(renewed, preferences().getString("GCMRegistrationID", null));
		assertEquals(1, preferences().getInt("CurrentVersionCode", 0));
	}
	
	@Test
	public void nothingRegistersWithoutPlayServicesOrSenderId() throws Exception
	{
		launch(launcherIntent());
		settle();
		assertTrue(Engine.received("nativeProcessRegistrationID").isEmpty());
		
		install("com.google.android.gms");
		// Removing SenderID from the app's meta-data is enough to stop registration, even with the
		// services package installed.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.elritia.phoenix").applicationInfo.metaData.remove("com.elritia.phoenix.GoogleRemoteNotifications.SenderID");
		newProcess();
		launch(launcherIntent());
		settle();
		assertTrue(Engine.received("nativeProcessRegistrationID").isEmpty());
		// Nothing is written to the preferences when registration is skipped.
		assertFalse(preferences().contains("GCMRegistrationID"));
	}
}
