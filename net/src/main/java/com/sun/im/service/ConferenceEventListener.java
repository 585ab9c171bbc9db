package com.sun.im.service;

/**
 * a conference listener that takes the events as tuples instead of documents
 */
public interface ConferenceEventListener extends ConferenceListener
{
	/**
	 * Takes one parsed tuple, next to the inherited onEvent(String) document form.
	 */
	public void onEvent(ConferenceEventTuple event);
}
