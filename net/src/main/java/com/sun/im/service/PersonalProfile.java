package com.sun.im.service;

import java.util.Map;

/**
 * the profile of a user: attributes and settings
 */
public interface PersonalProfile
{
	public Map getProperties();
}
