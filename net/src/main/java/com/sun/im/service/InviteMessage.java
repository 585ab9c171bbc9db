package com.sun.im.service;

/**
 * an invitation to a conference
 */
public interface InviteMessage extends Message
{
	/** accept or decline the invitation, with a reply */
	public void rsvp(Message reply, boolean accepted) throws CollaborationException;

	/**
	 * The same, with no reply message.
	 */
	public void rsvp(boolean accepted) throws CollaborationException;
}
