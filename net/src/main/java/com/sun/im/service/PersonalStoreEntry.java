package com.sun.im.service;

/**
 * an entry of the personal store: a contact, a group, a conference or a folder
 */
public interface PersonalStoreEntry
{
	public String getEntryId();

	public String getDisplayName();

	/**
	 * one of "contact", "group", "conference", ...; callers compare it with ==, so return the
	 * literal
	 */
	public String getType();

	/**
	 * An entry may be in several folders; remove() takes it out of all of them.
	 */
	public void addToFolder(PersonalStoreFolder folder) throws CollaborationException;

	public void removeFromFolder(PersonalStoreFolder folder) throws CollaborationException;

	/** save any changes */
	public void save() throws CollaborationException;

	/** delete the entry from all folders */
	public void remove() throws CollaborationException;
}
