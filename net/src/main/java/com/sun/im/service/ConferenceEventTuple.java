package com.sun.im.service;

/**
 * one event of a conference: a member's status changed
 */
public class ConferenceEventTuple
{
	/** the uid of the member */
	public String destination;
	/** the member's new status in the room, e.g. "on", "off", "away" */
	public String status;

	/**
	 * status stays null until it is assigned.
	 */
	public ConferenceEventTuple(String destination)
	{
		this.destination = destination;
	}
}
