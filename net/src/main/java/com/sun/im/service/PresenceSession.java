/*
 * Declares the presence operations of a session: publishing the user's own presence document,
 * subscribing to or fetching the presence of one or many presentities, and reading and saving
 * access rules. Presence travels as text documents that PresenceHelper reads.
 */
package com.sun.im.service;

import java.util.Collection;
import java.util.Date;

/**
 * publishes the user's presence and follows the presence of others
 */
public interface PresenceSession extends CollaborationSession
{
	public PresenceSubscription subscribe(String presentity, PresenceInfoListener listener)
		throws CollaborationException;

	public PresenceSubscription subscribe(String[] presentity, PresenceInfoListener listener)
		throws CollaborationException;

	/**
	 * The variants taking a Date pass an expiry along with the subscription; the others take none.
	 */
	public PresenceSubscription subscribe(String presentity, PresenceInfoListener listener,
		Date expires) throws CollaborationException;

	public PresenceSubscription subscribe(String[] presentity, PresenceInfoListener listener,
		Date expires) throws CollaborationException;

	public void unsubscribe(String presentity) throws CollaborationException;

	public void unsubscribe(String[] presentity) throws CollaborationException;

	/** publish a presence document, see Presence */
	public void publish(String presenceInfo) throws CollaborationException;

	public void fetch(String presentity, PresenceInfoListener listener)
		throws CollaborationException;

	public void fetch(String[] presentity, PresenceInfoListener listener)
		throws CollaborationException;

	/**
	 * The fetch forms without a listener return the presence text directly, as a String array for
	 * the array form; the forms with a listener return nothing.
	 */
	public String fetch(String presentity) throws CollaborationException;

	public String[] fetch(String[] presentity) throws CollaborationException;

	/** a Collection of PresenceAccessRule */
	public Collection getAccessRules(String presentity) throws CollaborationException;

	public void addAccessRule(PresenceAccessRule rule) throws CollaborationException;

	public void saveAccessRules() throws CollaborationException;
}
