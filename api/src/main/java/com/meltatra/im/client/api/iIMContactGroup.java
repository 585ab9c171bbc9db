package com.meltatra.im.client.api;

import com.meltatra.im.net.iIMGroup;
import com.meltatra.im.net.iIMUser;
import com.meltatra.im.util.StringUtility;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.PersonalGroup;
import com.sun.im.service.PersonalStoreFolder;

import java.util.ArrayList;
import java.util.Collection;

/**
 * a Contact group class, based on the iIMGroup class
 */
public class iIMContactGroup implements PersonalGroup
{
	iIMSession _session;
	ArrayList _folders;
	iIMGroup _group;
	String _displayName;
	ArrayList _members;
	/**
	 * The display name qualified with the server name. It serves as both entry id and equality
	 * key.
	 */
	String _address;

	protected iIMContactGroup(iIMSession s, String displayName)
		throws CollaborationException
	{
		_displayName = displayName;
		_session = s;
		_folders = new ArrayList();
		_members = new ArrayList();
		_address = StringUtility.appendDomainToAddress(displayName,
			_session.connectionFactory.getServerName());
		// The display name is used as the UID for the group lookup.
		addAddress(displayName);
	}
	protected iIMContactGroup(iIMSession s, iIMGroup group)
		throws CollaborationException
	{
		_group = group;
		_session = s;
		_folders = new ArrayList();
		_members = new ArrayList();
		// The group is already known, so no lookup is done.
		_address = StringUtility.appendDomainToAddress(group.getDisplayName(),
			_session.connectionFactory.getServerName());
	}

	protected void setiIMGroup(iIMGroup group)
		throws CollaborationException
	{
		// _address is not updated here, so the entry id stays as computed at construction.
		_group = group;
	}

  /**
   * look up the group for the specified address, if the group
   * isn't known yet
   * @param address
   */
    private void addAddress(String  address)
	throws CollaborationException
    {
		try
		{
			// The lookup runs only while no group is known.
			if (_group == null)
			{
				_group = _session.connectionFactory.getiIMGroupFromUID(address);
			}
		}
		catch(CollaborationException e)
		{
			throw new CollaborationException(e.toString());
		}
    }

  /**
   * expand this group, i.e., return its members
   * @return a Collection of the group's iIMUser members
   */
    public Collection expand()
    {
		try
		{
			// A failed lookup is swallowed, and the members of the last expand are returned.
			if (_group == null)
			{
				return _members;
			}
			iIMUser[] iimusers =
				_session.connectionFactory.getiIMUsersInGroup(_group.getUID());
			_members.clear();
			for (int i = 0; i < iimusers.length; i++)
			{
				_members.add(iimusers[i]);
			}
		}
		catch(CollaborationException e)
		{
		}
		// The internal list itself is returned.
		return _members;	
    }

  /**
   * return the group's displayable name, i.e.
   */
    public String getDisplayName()
    {
		if (_group == null)
		{
			return _displayName;
		}
		return _group.getDisplayName();
    }
  /**
   * return the id of the group
   */
    public String getEntryId()
    {
		// Fixed at construction, and used by equals.
		return _address;
    }
  /**
   * return the type of message
   * the string returned should be one of:
   * "mail", "calendar", "contact", "group", "conference", "task", "note",
   * "personaldistributionlist"
   * @return "group"
   */
    public String getType()
    {
		return "group";
    }
  /**
   * add the data object to another folder.
   * no-op if it is already in the same folder
   * @param folder the folder to add to
   */
    public void addToFolder(PersonalStoreFolder folder)
	throws CollaborationException
    {
		_folders.add(folder);
		// the foldee needs to know about us
		((iIMContactList) folder).addEntry(this);
    }

 /**
   * remove from the specified folder
   * @param folder the folder to remove from
   */
    public void removeFromFolder(PersonalStoreFolder folder)
	throws CollaborationException
    {
		((iIMContactList) folder).removeEntry(this);
		_folders.remove(folder);
    }

  /**
   * save any changes to the database. If the item has been added to multiple
   * folders, use the first folder as the index address. Once the object has
   * been saved, the uid of the underlying storage object should default to
   * the entryid of the first folder and the path to it
   * @throws CollaborationException
   */
    public void save()
		throws CollaborationException
    {
		// A group that was never found is removed from all folders instead of being saved.
		if (_group == null)
		{
			// we must have failed to look up the group
			remove();
		}
		else
		{
			// Only the first folder's list is written.
			if (_folders.size() > 0)
			{
				// pick the first folder as the index
				((iIMContactList) _folders.get(0)).save();
			}
			else
			{
				throw new CollaborationException("Entry not contained in any folder");
			}
		}
    }

	/**
     * delete this data object from all folders - do not use this to delete
     * from a single folder of a known id.
     */
    public void remove()
	throws CollaborationException
    {
		// removeFromFolder shrinks _folders, so walk a copy
		Object[] folders = _folders.toArray();
		for (int i = 0; i < folders.length; i++)
		{
			removeFromFolder((iIMContactList)folders[i]);
		}
    }
	/**
	 * Groups are equal when their entry ids match.
	 */
	public boolean equals(Object obj)
	{
		if (obj instanceof iIMContactGroup)
		{
			// compare the entry ids
			if (((iIMContactGroup) obj).getEntryId().equals(_address))
			{
				return true;
			}
		}
		return false;
	}

}
