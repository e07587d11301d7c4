package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

// Stand-in for the cloud messaging client, whose push server no machine here has: each registration makes a new id.
public class GoogleCloudMessaging
{
	public static GoogleCloudMessaging getInstance(Context context)
	{
		// A new object on each call, where the library shares one instance.
		return new GoogleCloudMessaging();
	}
	
	// Blocks until registered; a sender id is a project number.
	public String register(String senderId) throws IOException
	{
		if (senderId == null || !senderId.matches("[0-9]+"))
			throw new IOException("INVALID_SENDER");
		
		return senderId + ":" + UUID.randomUUID();
	}
}
