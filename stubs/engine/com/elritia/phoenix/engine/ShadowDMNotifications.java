/*
 * Each shadowed call only logs its name and arguments to Engine, in place of the real method's
 * work.
 */
package com.elritia.phoenix.engine;

import com.elritia.phoenix.DMNotifications;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

// The engine's side of DMNotifications' natives (see Engine).
@Implements(DMNotifications.class)
public class ShadowDMNotifications
{
	@Implementation
	protected void nativeInit()
	{
		Engine.receive("DMNotifications.nativeInit");
	}
	
	@Implementation
	protected void nativeReceiveLocalNotification(String identifier, byte[] userData, int nUserData)
	{
		Engine.receive("nativeReceiveLocalNotification", identifier, userData, nUserData);
	}
}
