package com.sun.im.service;

/**
 * receives the messages added to and removed from a news channel
 */
public interface NewsChannelListener
{
	public void onMessageAdded(Message message);

	/**
	 * A removal is reported by message id only, not by the message.
	 */
	public void onMessageRemoved(String messageId);
}
