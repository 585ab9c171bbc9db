package com.sun.im.service;

/**
 * a subscription to the presence of one or more presentities
 */
public interface PresenceSubscription
{
	/** stop the subscription */
	public void close() throws CollaborationException;
}
