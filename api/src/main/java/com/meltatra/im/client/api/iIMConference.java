package com.meltatra.im.client.api;

import com.meltatra.im.net.Connection;
import com.meltatra.im.net.Destination;
import com.meltatra.im.net.DestinationAccessControlList;
import com.meltatra.im.net.MessageEvent;
import com.meltatra.im.net.QueueMsg;
import com.meltatra.im.net.Room;
import com.meltatra.im.net.RoomListener;
import com.meltatra.im.net.RoomUserEvent;
import com.meltatra.im.net.iIMPrincipal;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.Conference;
import com.sun.im.service.ConferenceEventHelper;
import com.sun.im.service.ConferenceEventListener;
import com.sun.im.service.ConferenceEventTuple;
import com.sun.im.service.ConferenceListener;
import com.sun.im.service.InviteMessage;
import com.sun.im.service.InviteMessageStatusListener;
import com.sun.im.service.Message;
import com.sun.im.service.PersonalConference;
import com.sun.im.service.PersonalStoreFolder;

import java.net.URL;
import java.util.Date;
import java.util.Hashtable;

/** an implementation of the conference interface
 * in terms of iIM rooms
 */
public class iIMConference implements Conference, RoomListener,
	PersonalConference
{
	Destination _destination;
	ConferenceListener _listener;
	Connection _connection;
	iIMSession _session;
	/**
	 * This is on the conference scale; Coll2NetAccessLevel maps 30 to Net level 14.
	 */
	int _defaultAccess = 30;
	/**
	 * Guards _join and leave so the connection is created and started at most once per join.
	 */
	boolean _joined = false;
	DestinationAccessControlList _dacl;
	int _privilege;
	Hashtable _messages = new Hashtable();
	/*
	 * private methods
	 */
	private String makeConferenceName()
	{
		// combine the current time with a random number
		return "."+ Long.toString(new Date().getTime()) +
			Long.toString(Math.round(Math.random() * 10000));
	}
	/**
	 * No destination is set here. Members that read _destination need one before they are used.
	 */
	public iIMConference(iIMSession session)
	{
		_session = session;
	}

	/** retrieve the current access list
	 */
	void _getAccess()
		throws CollaborationException
	{
		// A non-null _dacl marks the access list as loaded. The getters call this only while it is
		// still null.
		_dacl = _session.connectionFactory.getDestinationACL(_destination);
		_privilege = Net2CollAccessLevel(
			(_dacl.getAccess(_session.connectionFactory.getCurrentUser())));
	}
	/**
	 * Wraps an existing destination without joining it. The access list is loaded on first use.
	 */
	public iIMConference(iIMSession session, Destination destination)
		throws CollaborationException
	{
		_destination = destination;
		_session = session;
	}
	/** create a conference to an existing destination
	 * @param destination the destination
	 * @param listener the callback for reading messages
	 */
	public iIMConference(
			iIMSession session,
			Destination destination,
			ConferenceListener listener,
			String displayName)
		throws CollaborationException
	{
		_destination = destination;
		_listener = listener;
		_session = session;
		// The listener is assigned before joining so that room events raised once the connection
		// starts reach it.
		_join(displayName);
	}
	private void createNewRoom(String name, boolean sponsor, int access)
		throws CollaborationException
	{
		// The room is created on the current user's server. Its access list is then replaced by a
		// fresh one holding only the default.
		_destination = new Room(name,
			_session.connectionFactory.getServerName());
		_session.connectionFactory.addRoom(
			(Room) _destination, sponsor);
		_setAccess(access);
	}
	/** set the default access to the conference
	 */
	void _setAccess(int access)
		throws CollaborationException
	{
		// This starts a new list, so any per-user entries are dropped and only the default
		// remains.
		_dacl = new DestinationAccessControlList();
		_dacl.setDefault(Coll2NetAccessLevel(access));
		_session.connectionFactory.setDestinationACL(_dacl,_destination);
		// A user with no entry of their own (level 0) resolves to the default through
		// Net2CollAccessLevel.
		_privilege = Net2CollAccessLevel(_dacl.getAccess(
			_session.connectionFactory.getCurrentUser()));
	}

	/** create a conference, private to this user
	 * @param access an access level from Conference.LEVEL_*
	 */
	public iIMConference(iIMSession session,int access)
		throws CollaborationException
	{
		_session = session;
		// The name is "." followed by the time in milliseconds and a random number from 0 to
		// 10000. For example, time 123456 and random 4217 give ".1234564217".
		String temproom = makeConferenceName();
		// Generated private rooms pass sponsor true. Named rooms pass false.
		createNewRoom(temproom,true,access);
	}
	/** create a conference, private to this user, and join it
	 * @param listener the callback for reading messages
	 * @param access an access level from Conference.LEVEL_*
	 */
	public iIMConference(iIMSession session,ConferenceListener listener,
		int access)
		throws CollaborationException
	{
		_listener = listener;
		_session = session;
		String temproom = makeConferenceName();
		createNewRoom(temproom,true,access);
		_join();
	}
	/** create a conference with the specified name. Throw
	 * an exception if there is an existing conference with the
	 * same name
	 * @param name the name of the conference
	 * @param access the access privileges to set to this conference
	 */
	public iIMConference(iIMSession session, String name,int access)
		throws CollaborationException
	{
		_session = session;
		createNewRoom(name,false,access);
	}
	/** create a conference with the specified name. Throw
	 * an exception if there is an existing conference with the
	 * same name
	 * @param name the name of the conference
	 * @param listener the callback for reading messages
	 * @param access the access privileges to set to this conference
	 */
	public iIMConference(iIMSession session, String name,
		ConferenceListener listener,
		int access)
		throws CollaborationException
	{
		_listener = listener;
		_session = session;
		createNewRoom(name,false,access);
		_join();
	}

	// map a conference access level to a Net destination access level
	int Coll2NetAccessLevel(int level)
		throws CollaborationException
	{
		// Maps 1 to 1, 2 and 14 to 2, 4 to 6, and 30 to 14. Any other value throws. A round trip
		// of 14 comes back as 2.
		switch (level)
		{
			case 1:
				return 1;
			case 2:
			case 14:
				return 2;
			case 4:
				return 6;
			case 30:
				return 14;
			default:
				throw new CollaborationException(
					"invalid access level: "+level);
		}
	}
	// map a Net destination access level to a conference access level
	int Net2CollAccessLevel(int level)
		throws CollaborationException
	{
		// Maps 1 to 1, 2 to 2, 6 to 4, and 14 to 30. Level 0 needs a loaded _dacl with a non-zero
		// default, otherwise the recursion never ends.
		switch (level)
		{
			case 0:
				// undefined, fall back to the default
				return Net2CollAccessLevel(_dacl.getDefault());
			case 1:
				return 1;
			case 2:
				return 2;
			case 6:
				return 4;
			case 14:
				return 30;
			default:
				throw new CollaborationException(
					"invalid Net access level: "+level);
		}
	}

	/** join the conference, using the user's current connection
	*/
	protected void _join()
		throws CollaborationException
	{
		_join(null);
	}
	/**
	 * Synchronized to match the block in leave, so a join and a leave cannot interleave on
	 * _joined.
	 */
	protected synchronized void _join(String displayName)
		throws CollaborationException
	{
		if (!_joined)
		{
			_connection =
				_session.connectionFactory.createConnection(_destination);
			// The listener is registered before start so events produced by starting are not
			// missed.
			_connection.addChangeListener(this);
			if (displayName == null)
			{
				_connection.start();
			}
			else
			{
				_connection.start(displayName);
			}
			_joined = true;
		}
	}
	
	/** get destination
	 */
	public String getDestination()
	{
		// The first five characters of the UID are dropped. A UID shorter than five characters
		// throws StringIndexOutOfBoundsException.
		return _destination.getUID().substring(5);
	}
	
	
	/** the client can add messages to the conference
	 * go from a public Message to a RoomMsg and send it
	 * out the underlying connection
	 */
	public void addMessage(Message message)
		throws CollaborationException
	{
		try
		{
			// Sending to a conference that is not joined joins it first, with no display name.
			_join();
			// hide the type from the client
			com.meltatra.im.net.Message netMsg =
				((iIMMessage) message).getNetMessage();
			if (netMsg.getContentType().equals("net/html")||
					netMsg.getContentType().equals("net/htmlex")||
					netMsg.getContentType().equals("net/text"))
			{
				// treat these all like chat for now
				netMsg.setContentType("net/chat");
			}
			else if (netMsg.getContentType().equals("net/url"))
			{
				// A URL body must be a String that parses as a URL. A cast or parse failure
				// surfaces as a CollaborationException.
				URL url = new URL((String)netMsg.getBody());
				netMsg.setBody(url);
			}
			else if (netMsg.getContentType().equals("net/urlex"))
			{
				// For net/urlex the parsed URL is wrapped in a Hashtable under the key "BODY".
				Hashtable ht = new Hashtable();
				ht.put("BODY",new URL((String)netMsg.getBody()));
				netMsg.setBody(ht);
			}
			_session.connectionFactory.addMsg(netMsg);
		}
		catch (Exception e)
		{
			// Only the text of the original exception is kept.
			throw new CollaborationException(e.toString());
		}
	}

	/** a new Room was opened
	 */
	public void roomStarted()
	{
	}
	/**
	 * No-op when not joined. The listener is removed before stopping, and any exception is
	 * discarded.
	 */
	public void leave()
	{
		try
		{
			synchronized(this)
			{
				if (_joined)
				{
					_connection.removeChangeListener(this);
					_connection.stop();
					_joined = false;
				}
			}
		}
		catch (Exception e)
		{
		}
	}
	/**
	 * This replaces the listener even when already joined. In that case the existing connection is
	 * kept.
	 */
	public void join(ConferenceListener listener)
		throws CollaborationException
	{
		_listener = listener;
		_join();
	}
	public Message createMessage()
		throws CollaborationException
	{
		// Addressed to this conference and sent from the session's own destination.
		return new iIMMessage(_session,_destination,
			_session.myDestination);
	}
	public InviteMessage createInviteMessage()
		throws CollaborationException
	{
		// No recipient is set here. The caller adds recipients before inviting.
		return new iIMMessage(_session,_session.myDestination);
	}
	public void invite(int accessLevel, Message message,
		InviteMessageStatusListener
		listener)
		throws CollaborationException
	{
		// [header <message> <conference_uid> ]
		Object[] a = new Object[2];
		// The body pairs the invitation text with this conference's destination. Recipients come
		// from the given message.
		QueueMsg m = new QueueMsg();
		if (message == null)
		{
			a[0] = "     <empty>";
		}
		else
		{
			a[0] = (String) ((iIMMessage)message).getNetMessage().getBody();
		}
		a[1] = _destination;
		m.setBody(a);
		m.setContentType("net/invite");
		m.setTo(((iIMMessage)message).getNetMessage().getTo());
		_session.connectionFactory.addMsg(m);
	}
	/** return the current user's access level in this conference
	 */
	public int getPrivilege()
		throws CollaborationException
	{
		// The level is cached after the first lookup and is not refreshed from the server by these
		// getters.
		if (_dacl == null)
		{
			_getAccess();
		}
		return _privilege;
	}
	/** return the access level the specified user has in this conference
	 * @param uid a pointer to the user
	 */
	public int getPrivilege(String uid)
		throws CollaborationException
	{
		if (_dacl == null)
		{
			_getAccess();
		}
		return Net2CollAccessLevel(
			_dacl.getAccess(_session.getNetPrincipal(uid)));
	}
	public void setPrivilege(String name,int access)
		throws CollaborationException
	{
		if (_dacl == null)
		{
			_getAccess();
		}
		// Only a user at level 30 may change per-user entries.
		if (_privilege != 30)
		{
			throw new CollaborationException(
				"Insufficient privilege: "+ _privilege);
		}
		iIMPrincipal p = _session.getNetPrincipal(name);
		// Removing before adding leaves the user with a single entry at the new level.
		_dacl.remove(p);
		_dacl.add(p,Coll2NetAccessLevel(access));
		_saveAccess();
	}
	/** the change listener for the underlying room
	 * we translate the room user events to conference events
	 */
	public void roomUserStatusChange(RoomUserEvent e)
	{
		iIMSessionFactory.debug("User status change: "+
			e.getUID()+" / "+e.getStatus());
		// Without a listener, user status events are dropped.
		if (_listener == null)
		{
			// if we didn't get a listener (e.g. from personal or intiateConference)
			// then we must ignore these messages
			return;
		}
		ConferenceEventTuple cet = new ConferenceEventTuple(e.getUID());
		cet.status = e.getStatus();
		// A ConferenceEventListener receives the tuple directly. Other listeners receive it
		// serialized through ConferenceEventHelper.
		if (_listener instanceof ConferenceEventListener)
		{
			((ConferenceEventListener) _listener).onEvent(cet);
		}
		else
		{
			ConferenceEventHelper ceh = new ConferenceEventHelper();
			ceh.addTuple(cet);
			_listener.onEvent(ceh.toString());
		}
	}
	public void messageAdded(MessageEvent e)
	{
		iIMSessionFactory.debug(
			"message received in Conference "+_destination.getUID());
		com.meltatra.im.net.Message m = e.getMsg();
		// message types that aren't valid in a conference are dropped
		String ct = m.getContentType();
		// Typing and file messages are dropped even when a listener is set.
		if (ct.equals("net/typing") ||
			ct.equals("net/typing_off") ||
			ct.equals("net/sendfile") ||
			ct.equals("net/recfile"))
		{
			iIMSessionFactory.debug(
				"Received conference message of unsupported type "+ct);
		}
		else if (_listener != null)
		{
			_listener.onMessageAdded(new iIMMessage(_session,e.getMsg()));
		}
	}
	public void messageDeleted(MessageEvent e)
	{
	}
  /**
   * return the default access level for conference members
   */
	public int getDefaultPrivilege()
		throws CollaborationException
	{
		if (_dacl == null)
		{
			_getAccess();
		}
		return Net2CollAccessLevel(
			_dacl.getDefault());
	}
  /**
   * Set the default access level for conference members
   * @param access the access level
   */
	public void setDefaultPrivilege(int access)
		throws CollaborationException
	{
		if (_dacl == null)
		{
			_getAccess();
		}
		// Only the default changes. Per-user entries are kept, and the whole list is written back.
		_dacl.setDefault(Coll2NetAccessLevel(access));
		_saveAccess();
	}

	private void _saveAccess()
		throws CollaborationException
	{
		// The cached list is written in full, replacing the one held for the destination.
		_session.connectionFactory.setDestinationACL(_dacl,_destination);
	}

  /**
   * delete this conference - remove it from the server's database.
   * <p>This is an optional method that servers may not support. 
	 * @throws CollaborationException
   */
    public void close() throws CollaborationException
    {
			// The destination must be a Room, or the cast throws ClassCastException.
			_session.connectionFactory.delRoom((Room) _destination);
    }


  /* PersonalMessageItem methods
   */
  /**
   * return a property of this conference
   * @param attribute the attribute being queried
   * @return the attribute's value as a String
   */
    public synchronized String getProperty(String attribute)
    {
			return _destination.getProperty(attribute);
    }


  /**
   * set this conference's property
   * @param attribute the attribute to set
   * @param value a valid attribute value
   */
    public synchronized void setProperty(String attribute, String value)
	throws CollaborationException
    {
		_destination.setProperty(attribute,value);
		_session.connectionFactory.saveDestinationProperties(
			_destination);
    }

    public String getAddress()
    {
			// The address and the entry id are both the fully qualified name.
			return _destination.getFQName();
    }
    public String getEntryId()
    {
			return _destination.getFQName();
    }
    public String getDisplayName()
    {
			return _destination.getName();
    }
    public String getType()
    {
			return "conference";
    }
    /**
     * Conferences keep no folder membership. save and remove work through room subscriptions
     * instead.
     */
    public void addToFolder(PersonalStoreFolder folder)
	throws CollaborationException
    {
			return;
    }
    public void removeFromFolder(PersonalStoreFolder folder)
	throws CollaborationException
    {
			return;
    }
    public void save()
	throws CollaborationException
    {
			_session.addRoomSubscription(_destination);
    }
    public void remove()
	throws CollaborationException
    {
			_session.removeRoomSubscription(_destination);
    }


}
