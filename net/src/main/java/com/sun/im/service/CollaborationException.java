package com.sun.im.service;

/**
 * The checked exception of the collaboration API and of the messaging library.
 */
public class CollaborationException extends Exception
{
	/**
	 * Carries only a message; no underlying cause is kept.
	 */
	public CollaborationException(String message)
	{
		super(message);
	}
}
