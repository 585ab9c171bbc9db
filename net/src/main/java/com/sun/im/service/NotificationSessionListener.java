package com.sun.im.service;

/**
 * a session listener that receives the messages sent to the user
 */
public interface NotificationSessionListener extends CollaborationSessionListener
{
	public void onMessage(Message message);
}
