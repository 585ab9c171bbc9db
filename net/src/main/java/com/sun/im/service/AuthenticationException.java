package com.sun.im.service;

/**
 * The server refused the login name or the password.
 */
public class AuthenticationException extends CollaborationException
{
	/**
	 * A CollaborationException, so handlers for that also catch refused logins.
	 */
	public AuthenticationException(String message)
	{
		super(message);
	}
}
