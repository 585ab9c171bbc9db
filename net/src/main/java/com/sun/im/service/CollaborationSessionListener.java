package com.sun.im.service;

/**
 * receives the errors of a session, e.g. a lost connection
 */
public interface CollaborationSessionListener
{
	public void onError(CollaborationException e);
}
