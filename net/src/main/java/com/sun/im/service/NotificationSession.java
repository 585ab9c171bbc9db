/*
 * Extends CollaborationSession to build messages, with or without a destination, and send them
 * with a MessageStatusListener that follows replies and receipts.
 */
package com.sun.im.service;

/**
 * sends messages to users
 */
public interface NotificationSession extends CollaborationSession
{
	public Message createMessage() throws CollaborationException;

	public Message createMessage(String destination) throws CollaborationException;

	public void sendMessage(Message message, MessageStatusListener listener)
		throws CollaborationException;
}
