package com.facebook;

// Stand-in for the Facebook SDK's session states.
public enum SessionState
{
	/**
	 * No CREATED_TOKEN_LOADED here, which the SDK has.
	 */
	CREATED, OPENING, OPENED, OPENED_TOKEN_UPDATED, CLOSED_LOGIN_FAILED, CLOSED
}
