package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.List;

// Stand-in for the Facebook SDK's graph requests: answers with the session's user and friends, on the main thread.
public class Request
{
	public interface Callback
	{
		void onCompleted(Response response);
	}
	
	public interface GraphUserCallback
	{
		void onCompleted(GraphUser user, Response response);
	}
	
	public interface GraphUserListCallback
	{
		void onCompleted(List<GraphUser> users, Response response);
	}
	
	private final Runnable answer;
	
	private Request(Runnable answer)
	{
		this.answer = answer;
	}
	
	public static Request newMeRequest(final Session session, final GraphUserCallback callback)
	{
		return new Request(new Runnable()
		{
			@Override
			public void run()
			{
				callback.onCompleted(session.getUser(), new Response());
			}
		});
	}
	
	public static Request newMyFriendsRequest(final Session session, final GraphUserListCallback callback)
	{
		return new Request(new Runnable()
		{
			@Override
			public void run()
			{
				callback.onCompleted(session.getFriends(), new Response());
			}
		});
	}
	
	public void executeAsync()
	{
		// Answers from the session without any Graph API call and returns nothing, unlike the
		// SDK's executeAsync, which returns a RequestAsyncTask.
		new Handler(Looper.getMainLooper()).post(answer);
	}
}
