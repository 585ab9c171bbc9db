package com.meltatra.im.client.api;

import com.meltatra.im.net.BooleanAccessControlList;
import com.meltatra.im.net.iIMPrincipal;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.PresenceAccessRule;

/**
 * The presence access rule of the current user: a default
 * (true: everyone may see the presence) and the principals
 * that are the exceptions to it.
 */
public class iIMPresenceAccessRule implements PresenceAccessRule
{
	iIMSession _session;
	/**
	 * The same list the session holds for its single rule, so additions here are what
	 * saveAccessRules stores.
	 */
	BooleanAccessControlList _bacl;

	iIMPresenceAccessRule(iIMSession session, BooleanAccessControlList bacl)
	{
		_session = session;
		_bacl = bacl;
	}

	/** add a principal to the exceptions of the default
	 * @param uid the principal's uid; a bare name is on the user's server
	 */
	public void addPrincipal(String uid)
		throws CollaborationException
	{
		iIMPrincipal p = _session.getNetPrincipal(uid);
		if (p == null)
		{
			throw new CollaborationException("Principal "+uid+" not found");
		}
		// Only the list in memory changes. Nothing reaches the server until save.
		_bacl.add(p);
	}

	/** store the rule on the server
	 */
	public void save()
		throws CollaborationException
	{
		// Writes the whole list for the current user on the user's server.
		_session.connectionFactory.setUserACL(
			_session.connectionFactory.getServerName(),
			_session.connectionFactory.getCurrentUser(), _bacl);
	}
}
