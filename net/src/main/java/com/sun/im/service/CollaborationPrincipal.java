package com.sun.im.service;

/**
 * a user known to the server
 */
public interface CollaborationPrincipal
{
	public String getName();

	public String getDomainName();

	public String getDisplayName();

	public String getUID();
}
