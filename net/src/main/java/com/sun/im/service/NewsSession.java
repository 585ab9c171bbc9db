/*
 * Extends CollaborationSession so that news channels can be created with a default access level,
 * opened with a listener for added and removed messages, or listed per domain.
 */
package com.sun.im.service;

import java.util.Collection;

/**
 * creates and finds news channels
 */
public interface NewsSession extends CollaborationSession
{
	public NewsChannel newNewsChannel(String destination, NewsChannelListener listener,
		int defaultAccess) throws CollaborationException;

	public NewsChannel getNewsChannel(String destination, NewsChannelListener listener)
		throws CollaborationException;

	/** a Collection of NewsChannel */
	public Collection listNewsChannels(String domain) throws CollaborationException;
}
