package com.sun.im.service;

/**
 * follows a sent message: its replies and its delivery status per recipient
 */
public interface MessageStatusListener
{
	public void onReply(Message message);

	/**
	 * @return false to stop listening
	 */
	public boolean onReceipt(String recipient, int status);
}
