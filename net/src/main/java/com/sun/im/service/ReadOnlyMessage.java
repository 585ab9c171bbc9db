package com.sun.im.service;

/**
 * a received message: its headers, sender, recipients and parts
 */
public interface ReadOnlyMessage
{
	/** a header value, e.g. "subject"; null when the message has none */
	public String getHeader(String header);

	/** the uid of the sender */
	public String getOriginator();

	public String getMessageId();

	/** the uids of the recipients */
	public String[] getRecipients() throws CollaborationException;

	/**
	 * The read-only view; Message.getParts gives the writable parts.
	 */
	public ReadOnlyMessagePart[] getReadOnlyParts() throws CollaborationException;
}
