package com.sun.im.service;

/**
 * a rule of the presence policy: who may see the user's presence
 */
public interface PresenceAccessRule
{
	/** write the rule back to the server */
	public void save() throws CollaborationException;
}
