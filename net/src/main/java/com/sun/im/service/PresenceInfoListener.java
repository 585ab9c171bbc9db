package com.sun.im.service;

/**
 * receives presence documents, see PresenceHelper
 */
public interface PresenceInfoListener
{
	public void onPresenceInfo(String presenceInfo);
}
