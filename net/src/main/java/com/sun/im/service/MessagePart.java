package com.sun.im.service;

/**
 * a part of a message that can be written
 */
public interface MessagePart extends ReadOnlyMessagePart
{
	public void setContent(String content) throws CollaborationException;
}
