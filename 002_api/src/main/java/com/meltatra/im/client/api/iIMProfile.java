package com.meltatra.im.client.api;

import com.meltatra.im.net.iIMUser;
import com.sun.im.service.PersonalProfile;

import java.util.Map;
import java.util.Properties;

/**
 * A user's profile: the user's directory attributes and settings
 * (without the contact lists). Saved through the session.
 */
public class iIMProfile implements PersonalProfile
{
	iIMSession _session;
	String _name;
	Properties _properties;
	/** null for the session's own user */
	iIMUser _owner;

	iIMProfile(iIMSession session, String name, Properties properties,
		iIMUser owner)
	{
		_session = session;
		_name = name;
		_properties = properties;
		_owner = owner;
	}

	/** the profile's properties (a Properties); changes are kept
	 * when the profile is saved
	 */
	public Map getProperties()
	{
		return _properties;
	}
}
