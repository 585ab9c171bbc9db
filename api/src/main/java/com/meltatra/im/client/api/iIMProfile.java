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
	Properties _properties;

	iIMProfile(iIMSession session, String name, Properties properties,
		iIMUser owner)
	{
		// The Properties object is kept, not copied, so removeProfile clearing it empties this
		// profile. Session, name and owner are not kept.
		_properties = properties;
	}

	/** the profile's properties (a Properties); changes are kept
	 * when the profile is saved
	 */
	public Map getProperties()
	{
		return _properties;
	}
}
