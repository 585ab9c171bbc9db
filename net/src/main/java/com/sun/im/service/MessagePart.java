package com.sun.im.service;

/**
 * a part of a message that can be written
 */
public interface MessagePart extends ReadOnlyMessagePart
{
	public void setContent(String content) throws CollaborationException;

	/** set the content type of this part, e.g. "text/x-iim-url" for a URL */
	public void setContentType(String contentType) throws CollaborationException;
}
