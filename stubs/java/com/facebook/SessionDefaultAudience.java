package com.facebook;

// Stand-in for the Facebook SDK's audience of published posts.
public enum SessionDefaultAudience
{
	/**
	 * Only EVERYONE here, where the SDK also has NONE, ONLY_ME and FRIENDS.
	 */
	EVERYONE
}
