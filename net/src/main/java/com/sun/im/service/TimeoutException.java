package com.sun.im.service;

/**
 * The server did not answer in time.
 */
public class TimeoutException extends CollaborationException
{
	/**
	 * A CollaborationException, so general handlers catch timeouts too.
	 */
	public TimeoutException(String message)
	{
		super(message);
	}
}
