package com.sun.im.service;

import java.util.Collection;

/**
 * a group of the personal store
 */
public interface PersonalGroup extends PersonalStoreEntry
{
	/** the members of the group */
	public Collection expand();
}
