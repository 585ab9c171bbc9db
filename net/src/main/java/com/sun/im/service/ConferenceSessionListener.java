package com.sun.im.service;

/**
 * a session listener that is told of invitations to conferences
 */
public interface ConferenceSessionListener extends CollaborationSessionListener
{
	/**
	 * The invitation comes with its conference; answer it with message.rsvp.
	 */
	public void onInvite(Conference conference, InviteMessage message);
}
