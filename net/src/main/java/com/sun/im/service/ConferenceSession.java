/*
 * Extends CollaborationSession with conference setup, lookup and joining. A private setup takes
 * only a listener and an access level. Public conferences are addressed by a destination, and a
 * join can optionally carry a note.
 */
package com.sun.im.service;

import java.util.Collection;

/**
 * creates, finds and joins conferences
 */
public interface ConferenceSession extends CollaborationSession
{
	public Conference setupConference(ConferenceListener listener, int accessLevel)
		throws CollaborationException;

	public Conference setupPublicConference(String destination, ConferenceListener listener,
		int accessLevel) throws CollaborationException;

	public Conference joinPublicConference(String destination, ConferenceListener listener)
		throws CollaborationException;

	/**
	 * Same as the two-argument join, with a note added.
	 */
	public Conference joinPublicConference(String destination, ConferenceListener listener,
		String note) throws CollaborationException;

	/** a Collection of Conference */
	public Collection listPublicConferences(String domain) throws CollaborationException;

	public Conference getPublicConference(String destination) throws CollaborationException;
}
