/*
 * A contact entry whose addresses are grouped by address type; getAddress returns one of them, and
 * getAddresses returns a List for that type.
 */
package com.sun.im.service;

import java.util.List;

/**
 * a contact of the personal store
 */
public interface PersonalContact extends PersonalStoreEntry
{
	public String getAddress(String addressType);

	public List getAddresses(String addressType);

	public void removeAddress(String addressType, String address) throws CollaborationException;

	public void addAddress(String addressType, String address, int addressId)
		throws CollaborationException;
}
