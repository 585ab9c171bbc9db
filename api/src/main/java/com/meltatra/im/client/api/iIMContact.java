package com.meltatra.im.client.api;

import com.meltatra.im.net.iIMUser;
import com.meltatra.im.util.StringUtility;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.PersonalContact;
import com.sun.im.service.PersonalStoreFolder;

import java.util.ArrayList;
import java.util.List;

/**
 * a Contact class, based on the iIMUser class
 */
public class iIMContact implements PersonalContact
{
	/**
	 * Index 0 is the only address read by getAddress, getEntryId and equals.
	 */
	ArrayList _addresses;
	iIMSession _session;
	ArrayList _folders;
	iIMUser _user;
	String _displayName;

	// contact can be created from just a uid
	protected iIMContact(iIMSession s, String displayName)
		throws CollaborationException
	{
		_displayName = displayName;
		_session = s;
		_addresses = new ArrayList();
		_folders = new ArrayList();
		// _user is still null here, so this first address also triggers the user lookup.
		addAddress("im",displayName,0);
	}
	protected iIMContact(iIMSession s, iIMUser user)
		throws CollaborationException
	{
		_user = user;
		_session = s;
		_addresses = new ArrayList();
		_folders = new ArrayList();
		// _user is already set, so no lookup happens.
		addAddress("im",user.getUID(),0);
	}
	

	protected void setiIMUser(iIMUser user)
		throws CollaborationException
	{
		_user = user;
		// All addresses are cleared, leaving the user's UID as the only one.
		_addresses.clear();
		addAddress("im",user.getUID(),0);
	}

	/** Retrieves the address associated with the entry of the
	 * specified type.
	 * @param addressType
	 * @return String address value
	 */
    public String getAddress(String addressType)
    {
		// addressType is ignored. The first address is returned, or null when there is none.
		if (_addresses.size() > 0)
		{
			return (String)(_addresses.get(0));
		}
		return null;
    }


	/** Retrieves the addresses associated with the entry.
	 * @param addressType leave null for im
	 * @return The addresses for the entry
	 */
    public List getAddresses(String addressType)
    {
		// The internal list itself is returned, so changes made by callers affect this contact.
		return _addresses;
    }


	/** Removes the specified address associated with the entry when the entry is saved.
	 * @param addressType
	 * @param address
	 */
    public void removeAddress(String addressType, String address) 
	throws CollaborationException
    {
		// ignore the address and just zap the first userid
		_addresses.remove(0);
    }


	/** Associates the specified address with the entry.
	 * @param addressType
	 * @param address
	 * @param addressId
	 */
    public void addAddress(String addressType, String address, int addressId)
	throws CollaborationException
    {
		try
		{
			// a uid is okay for a contact- we may not know it
			// a canonical uid, i.e, one with a domain
			String fqadr =
				StringUtility.appendDomainToAddress(address,
					_session.connectionFactory.getServerName());
			_addresses.add(fqadr);
			// Only the first address of a contact that has no user triggers the lookup.
			if (_user == null && _addresses.size() == 1)
			{
				// on the first address, look up the user
				_user = _session.connectionFactory.getiIMUserFromUID(getAddress("im"));
			}
		}
		catch(CollaborationException e)
		{
			// Only the message text of the original exception is kept.
			throw new CollaborationException(e.toString());
		}
    }


  /* PersonalItem methods
   */
  /**
   * return the userid of this user
   */
    public String getEntryId()
    {
			// Throws IndexOutOfBoundsException when the contact has no address.
			return (String) (_addresses.get(0));
    }
  /**
   * return the user's displayable name, i.e.
   */
    public String getDisplayName()
    {
		// Falls back to the name given at construction when no user was found.
		if (_user == null)
		{
			return _displayName;
		}
		return _user.getDisplayName();
    }

  /**
   * return the type of message
   * the string returned should be one of:
   * "mail", "calendar", "contact", "group", "conference", "task", "note",
   * "personaldistributionlist"
   * @return
   */
    public String getType()
    {
		return "contact";
    }


  /**
   * add the data object to another folder.
   * no-op if it is already in the same folder
   * @param folder the folder to add to
   */
    public void addToFolder(PersonalStoreFolder folder)
	throws CollaborationException
    {
		// The folder must be an iIMContactList, or the cast throws.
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
		// A contact without a user is removed from all folders instead of being saved.
		if (_user == null)
		{
			// we must have failed to parse the uid from the userid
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
	// compare 2 contacts based on uid
	public boolean equals(Object obj)
	{
		// Equality uses only the first address. Two contacts with no addresses are equal.
		if (obj instanceof iIMContact)
		{
			iIMContact c = (iIMContact) obj;
			// just compare the first address
			if (!_addresses.isEmpty() &&
				_addresses.get(0).equals(c.getAddress("im")))
			{
				return true;
			}
			else if (_addresses.isEmpty() && c.getAddress("im") == null)
			{
				return true;
			}
		}
		return false;
	}
}
