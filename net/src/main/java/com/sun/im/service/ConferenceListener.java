package com.sun.im.service;

/**
 * receives the messages and the events of a conference
 */
public interface ConferenceListener
{
	public void onMessageAdded(Message message);

	/** an event document, see ConferenceEventHelper */
	public void onEvent(String event);
}
