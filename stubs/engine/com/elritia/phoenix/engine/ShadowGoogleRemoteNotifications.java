/*
 * Only logs the registration ID to Engine, in place of the real method's work.
 */
package com.elritia.phoenix.engine;

import com.elritia.phoenix.GoogleRemoteNotifications;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

// The engine's side of GoogleRemoteNotifications' natives (see Engine).
@Implements(GoogleRemoteNotifications.class)
public class ShadowGoogleRemoteNotifications
{
	@Implementation
	protected void nativeProcessRegistrationID(String registrationId)
	{
		Engine.receive("nativeProcessRegistrationID", registrationId);
	}
}
