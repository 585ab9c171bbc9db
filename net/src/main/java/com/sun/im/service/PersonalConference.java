package com.sun.im.service;

/**
 * a conference kept in the personal store
 */
public interface PersonalConference extends PersonalStoreEntry
{
	public String getProperty(String attribute);

	public void setProperty(String attribute, String value) throws CollaborationException;

	public String getAddress();
}
