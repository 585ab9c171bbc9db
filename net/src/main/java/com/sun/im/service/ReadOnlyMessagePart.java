package com.sun.im.service;

/**
 * one part of a received message
 */
public interface ReadOnlyMessagePart
{
	/** the content of this part, null while it has none */
	public String getContent() throws CollaborationException;

	/** the content type of this part */
	public String getContentType();
}
