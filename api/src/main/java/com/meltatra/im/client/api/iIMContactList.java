package com.meltatra.im.client.api;

import com.meltatra.im.net.iIMUser;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.PersonalStoreEntry;
import com.sun.im.service.PersonalStoreFolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * A contact folder ("book") of a user: contacts and contact groups,
 * kept in the owner's settings.
 */
public class iIMContactList implements PersonalStoreFolder
{
	iIMSession _session;
	String _displayName;
	/** null for the session's own user */
	iIMUser _owner;
	/**
	 * Contacts and groups, with no two equal entries.
	 */
	ArrayList _entries = new ArrayList();

	iIMContactList(iIMSession session, String displayName, iIMUser owner)
	{
		_session = session;
		_displayName = displayName;
		_owner = owner;
	}

	void addEntry(PersonalStoreEntry entry)
	{
		// Contacts are equal by first address and groups by entry id, so a second entry with the
		// same id is ignored.
		if (!_entries.contains(entry))
		{
			_entries.add(entry);
		}
	}

	void removeEntry(PersonalStoreEntry entry)
	{
		_entries.remove(entry);
	}

	/** the contacts and groups of the folder
	 */
	public Collection getEntries()
	{
		// The live list. iIMSession.save writes its entries in this order, numbering them from 0.
		return _entries;
	}

	/** the contact or group with this fully qualified id, or null
	 */
	public PersonalStoreEntry getEntry(String entryId)
	{
		for (Iterator i = _entries.iterator(); i.hasNext();)
		{
			PersonalStoreEntry e = (PersonalStoreEntry) i.next();
			// Compared with the qualified id. iIMSession.getEntry appends the server's domain
			// before calling.
			if (e.getEntryId().equals(entryId))
			{
				return e;
			}
		}
		return null;
	}

	public String getEntryId()
	{
		return _displayName;
	}

	public String getDisplayName()
	{
		return _displayName;
	}

	public String getType()
	{
		return "book";
	}

	/** folders do not nest: does nothing
	 */
	public void addToFolder(PersonalStoreFolder folder)
	{
	}

	public void removeFromFolder(PersonalStoreFolder folder)
	{
	}

	/** write all the owner's folders to the owner's settings
	 */
	public void save()
		throws CollaborationException
	{
		// Saves every folder of the owner, not just this one. For another user it also drops that
		// user's cached folders.
		_session.save(_owner);
	}

	/** delete the folder from the owner's settings
	 */
	public void remove()
		throws CollaborationException
	{
		_session.removeContactList(this, _owner);
	}

	/** folders are equal by name
	 */
	public boolean equals(Object obj)
	{
		return obj instanceof iIMContactList &&
			((iIMContactList) obj)._displayName.equals(_displayName);
	}

	public int hashCode()
	{
		// Hashes the name, to match equals.
		return _displayName.hashCode();
	}
}
