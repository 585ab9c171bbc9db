package com.sun.im.service;

import java.util.Collection;

/**
 * a folder of personal store entries (a contact list)
 */
public interface PersonalStoreFolder extends PersonalStoreEntry
{
	public Collection getEntries() throws CollaborationException;

	/** the entry with the given id, or null */
	public PersonalStoreEntry getEntry(String entryId) throws CollaborationException;
}
