/*
 * Declares what a client can do with one server room: join it with a listener that receives
 * messages and event documents, create and post messages, invite others at an access level, read
 * or change access levels per user and by default, and leave or delete it.
 */
package com.sun.im.service;

/**
 * a conference (a room on the server)
 */
public interface Conference
{
	public String getDestination();

	public void addMessage(Message message) throws CollaborationException;

	public void leave();

	public void join(ConferenceListener listener) throws CollaborationException;

	public Message createMessage() throws CollaborationException;

	public InviteMessage createInviteMessage() throws CollaborationException;

	/**
	 * The InviteMessageStatusListener passed here declares no methods, so it can receive no
	 * callbacks.
	 */
	public void invite(int accessLevel, Message message, InviteMessageStatusListener listener)
		throws CollaborationException;

	/** the current user's access level */
	public int getPrivilege() throws CollaborationException;

	/**
	 * Unlike getPrivilege(), this form reads the access level of the user named by uid.
	 */
	public int getPrivilege(String uid) throws CollaborationException;

	public void setPrivilege(String uid, int accessLevel) throws CollaborationException;

	public int getDefaultPrivilege() throws CollaborationException;

	public void setDefaultPrivilege(int accessLevel) throws CollaborationException;

	/** delete the conference on the server */
	public void close() throws CollaborationException;
}
