package com.meltatra.im.client.api;

import com.sun.im.service.Message;
import com.sun.im.service.NotificationSessionListener;

/**
 * Hands a received message to the session listener;
 * run on the session factory's thread.
 */
class NewMessageNotifier implements Runnable
{
	private Message _message;
	private NotificationSessionListener _listener;

	NewMessageNotifier(Message message, NotificationSessionListener listener)
	{
		_message = message;
		_listener = listener;
	}

	public void run()
	{
		// The message is an iIMMessage. For a poll, its content is the text form of the Poll.
		_listener.onMessage(_message);
	}
}
