/*
 * The user's personal store. Entries are listed, fetched, created and searched by a type string,
 * folders are listed by type, and the profile is read, saved and removed. Each lookup and creation
 * has a variant that also takes a CollaborationPrincipal.
 */
package com.sun.im.service;

import java.util.Collection;

/**
 * the user's personal store: contact folders, contacts, groups, conferences and profile
 */
public interface PersonalStoreSession extends CollaborationSession
{
	public Collection getEntries(String entryType) throws CollaborationException;

	public PersonalStoreEntry getEntry(String entryType, String entryId)
		throws CollaborationException;

	public PersonalStoreEntry getEntry(CollaborationPrincipal principal, String entryType,
		String entryId) throws CollaborationException;

	public Collection getFolders(String entryType) throws CollaborationException;

	public Collection getFolders(CollaborationPrincipal principal, String entryType)
		throws CollaborationException;

	public PersonalStoreEntry createEntry(String entryType, String displayName)
		throws CollaborationException;

	public PersonalStoreEntry createEntry(CollaborationPrincipal principal, String entryType,
		String displayName) throws CollaborationException;

	/**
	 * @param searchType 0 by id, 1 contains, 2 starts with, 3 ends with
	 */
	public PersonalStoreEntry[] search(int searchType, String pattern, String entryType)
		throws CollaborationException;

	/** save the contact folders */
	public void save() throws CollaborationException;

	/**
	 * getProfile hands out a PersonalProfile, while saveProfile and removeProfile take no
	 * argument, so they act on the session's profile rather than on one passed in.
	 */
	public PersonalProfile getProfile() throws CollaborationException;

	public PersonalProfile getProfile(CollaborationPrincipal principal)
		throws CollaborationException;

	public void saveProfile() throws CollaborationException;

	public void removeProfile() throws CollaborationException;
}
