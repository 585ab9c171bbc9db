package com.sun.im.service;

/**
 * a message that can be written, sent and answered
 */
public interface Message extends ReadOnlyMessage, MessagePart
{
	/**
	 * The writable parts, unlike the inherited getReadOnlyParts.
	 */
	public MessagePart[] getParts() throws CollaborationException;

	/** create a new part to append to the message */
	public MessagePart newPart() throws CollaborationException;

	public void addRecipient(String destination) throws CollaborationException;

	public void removeRecipient(String destination) throws CollaborationException;

	/** acknowledge a received message with one of the message status codes */
	public void sendStatus(int status) throws CollaborationException;

	/** send a reply to a received message */
	public void sendReply(Message message) throws CollaborationException;

	/** set the return address of the message */
	public void setOriginator(String originator) throws CollaborationException;
}
