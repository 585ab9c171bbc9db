package com.meltatra.im.client.api;

import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.util.StringUtility;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;

/**
 * an implemenation of the CollaborationPrincipal interface.
 * CollaborationPrincipal is an aggregation of a users access privileges
 * and a pointer to their personal contact object
 */
public class iIMCollaborationPrincipal implements CollaborationPrincipal
	{
	private iIMPrincipal _principal;
	/** constructor.
	 * create an instance of the class from the Net iIMPrincipal object
	 */
	public iIMCollaborationPrincipal(iIMPrincipal principal)
		throws CollaborationException
	{
		// The principal is stored as given, and every getter delegates to it.
		_principal = principal;		
	}

	/** return the underlaying Net iIMPrincipal object
	 */
	public iIMPrincipal getiIMPrincipal()
	{
		return _principal;
	}
	public String getName()
	{
		return _principal.getName();
	}
	public String getDomainName()
	{
		// The domain is derived from the UID, not from the name.
		return StringUtility.getDomainFromAddress(_principal.getUID(),null);
	}
	public String getDisplayName()
	{
		return _principal.getDisplayName();
	}
	public String getUID()
	{
		return _principal.getUID();
	}
	public String toString()
	{
		return _principal.toString();
	}
	public int hashCode()
	{
		// Hashing is delegated to the wrapped principal.
		return _principal.hashCode();
	}
	public boolean equals(Object obj)
	{
		// Two wrappers are equal when their UIDs match. No other field is compared.
		if (obj instanceof iIMCollaborationPrincipal)
		{
			// if they have the same UID they are equal
			if (((iIMCollaborationPrincipal) obj).getUID().equals(getUID()))
			{
				return true;
			}
		}
		return false;
	}
	}
