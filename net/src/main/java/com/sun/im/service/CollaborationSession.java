package com.sun.im.service;

/**
 * a user's session with the collaboration server
 */
public interface CollaborationSession
{
	/**
	 * @param service "presence", "news", "conference", "pstore" or "notification"
	 */
	public CollaborationSession accessService(String service) throws CollaborationException;

	public void logout();

	/** the values of a configuration property */
	public String[] getValues(String attribute) throws CollaborationException;

	/**
	 * Errors of the session, such as a lost connection, reach this listener's onError.
	 */
	public void setSessionListener(CollaborationSessionListener listener);

	/** the logged-in user */
	public CollaborationPrincipal getPrincipal() throws CollaborationException;

	/**
	 * Builds a principal from a uid; getPrincipal gives the logged-in user instead.
	 */
	public CollaborationPrincipal createPrincipal(String uid) throws CollaborationException;

	/**
	 * @param searchType 0 by id, 1 contains, 2 starts with, 3 ends with
	 */
	public CollaborationPrincipal[] searchPrincipals(int searchType, String pattern)
		throws CollaborationException;
}
