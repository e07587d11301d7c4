package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook SDK's session; the sign-in service is not here. Signing in starts the login
 * screen (action com.facebook.LOGIN, the asked permissions in "permissions") for a result; RESULT_OK carries
 * the user ("id", "name"), the permissions granted ("permissions") and the friends ("friend_ids",
 * "friend_names"), and opens the session. Any other result fails it.
 */
public class Session
{
	public interface StatusCallback
	{
		void call(Session session, SessionState state, Exception exception);
	}
	
	public static class NewPermissionsRequest
	{
		private final Activity activity;
		private final List<String> permissions;
		
		public NewPermissionsRequest(Activity activity, List<String> permissions)
		{
			this.activity = activity;
			this.permissions = permissions;
		}
		
		/**
		 * The audience is ignored here, where the SDK's request keeps it.
		 */
		public NewPermissionsRequest setDefaultAudience(SessionDefaultAudience audience)
		{
			return this;
		}
	}
	
	static final int LOGIN_REQUEST = 0xface;
	
	// The active session, and the one signed in during this run.
	private static Session active = null;
	private static Session signedIn = null;
	
	private SessionState state = SessionState.CREATED;
	private StatusCallback callback = null;
	private GraphUser user = null;
	private final List<GraphUser> friends = new ArrayList<GraphUser>();
	private final List<String> permissions = new ArrayList<String>();
	
	public static Session getActiveSession()
	{
		return active;
	}
	
	static void setActiveSession(Session session)
	{
		active = session;
	}
	
	// Opens with the login screen, or reopens the session signed in earlier when there may be no login screen.
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback)
	{
		// Without login UI this stub reopens only a session signed in during this run, and gives
		// null otherwise; the SDK opens one from a cached token.
		if (!allowLoginUI)
		{
			if (signedIn != null)
			{
				active = signedIn;
				signedIn.change(signedIn.state, callback, null);
			}
			
			return signedIn;
		}
		
		final Session session = new Session();
		
		session.startLogin(activity, new ArrayList<String>());
		session.change(SessionState.OPENING, callback, null);
		
		return session;
	}
	
	public void close()
	{
		// Closing forgets the sign-in here, so a later openActiveSession without login UI gives
		// null; the SDK's close keeps the cached token, and only closeAndClearTokenInformation
		// drops it.
		if (signedIn == this)
			signedIn = null;
		
		change(SessionState.CLOSED, callback, null);
	}
	
	public List<GraphUser> getFriends()
	{
		return friends;
	}
	
	public List<String> getPermissions()
	{
		return permissions;
	}
	
	public GraphUser getUser()
	{
		return user;
	}
	
	public boolean isClosed()
	{
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}
	
	public boolean isOpened()
	{
		return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
	}
	
	// The login screen's answer.
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
	{
		if (requestCode != LOGIN_REQUEST)
			return false;
		
		if (resultCode != Activity.RESULT_OK || data == null)
		{
			change(SessionState.CLOSED_LOGIN_FAILED, callback, new FacebookException("Login failed or cancelled"));
			return true;
		}
		
		if (data.hasExtra("id"))
			user = new GraphUser(data.getStringExtra("id"), data.getStringExtra("name"));
		
		if (data.hasExtra("permissions"))
			permissions.addAll(data.getStringArrayListExtra("permissions"));
		
		final String[] ids = data.getStringArrayExtra("friend_ids");
		final String[] names = data.getStringArrayExtra("friend_names");
		
		for (int i = 0; ids != null && i < ids.length; i++)
			friends.add(new GraphUser(ids[i], names[i]));
		
		signedIn = this;
		change(isOpened() ? SessionState.OPENED_TOKEN_UPDATED : SessionState.OPENED, callback, null);
		
		return true;
	}
	
	public void requestNewReadPermissions(NewPermissionsRequest request)
	{
		startLogin(request.activity, request.permissions);
	}
	
	private void change(SessionState state, StatusCallback callback, Exception exception)
	{
		this.state = state;
		this.callback = callback;
		
		if (callback != null)
			callback.call(this, state, exception);
	}
	
	private void startLogin(Activity activity, List<String> asked)
	{
		active = this;
		activity.startActivityForResult(new Intent("com.facebook.LOGIN").putStringArrayListExtra("permissions", new ArrayList<String>(asked)), LOGIN_REQUEST);
	}
}
