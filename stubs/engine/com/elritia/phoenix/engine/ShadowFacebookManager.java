/*
 * Each shadowed call only logs its name and arguments to Engine, in place of the real method's
 * work, so no friends, images or sign-in state come back.
 */
package com.elritia.phoenix.engine;

import com.elritia.phoenix.FacebookManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

// The engine's side of FacebookManager's natives (see Engine).
@Implements(FacebookManager.class)
public class ShadowFacebookManager
{
	@Implementation
	protected void nativeInit()
	{
		Engine.receive("FacebookManager.nativeInit");
	}
	
	@Implementation
	protected void nativeProcessFriendsList(String[] friendNames, String[] friendIds)
	{
		Engine.receive("nativeProcessFriendsList", friendNames, friendIds);
	}
	
	@Implementation
	protected void nativeProcessImageRequest(String userId, int requestId, ByteBuffer buffer, int width, int height)
	{
		Engine.receive("nativeProcessImageRequest", userId, requestId, buffer, width, height);
	}
	
	@Implementation
	protected void nativeProcessInviteList(String[] friendIds)
	{
		Engine.receive("nativeProcessInviteList", (Object)friendIds);
	}
	
	@Implementation
	protected void nativeProcessMe(String myName, String myId)
	{
		Engine.receive("nativeProcessMe", myName, myId);
	}
	
	@Implementation
	protected void nativeSignedIn()
	{
		Engine.receive("nativeSignedIn");
	}
}
