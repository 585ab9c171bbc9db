package com.meltatra.im.client.api;

import com.sun.im.service.ConferenceSessionListener;

/**
 * Tells the session listener of an invitation to a conference;
 * run on the session factory's thread.
 */
class InviteNotifier implements Runnable
{
	private iIMConference _conference;
	private iIMMessage _message;
	private ConferenceSessionListener _listener;

	InviteNotifier(iIMConference conference, iIMMessage message,
		ConferenceSessionListener listener)
	{
		_conference = conference;
		_message = message;
		_listener = listener;
	}

	public void run()
	{
		// The conference comes from the invite's room, and the message carries the invitation text
		// as its content.
		_listener.onInvite(_conference, _message);
	}
}
