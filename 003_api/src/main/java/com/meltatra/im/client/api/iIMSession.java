/*
 * Adapts a connection to an instant-messaging server to the presence, conference, news,
 * notification and personal-store session interfaces. The constructor puts the credentials into a
 * property set, connects a ConnectionFactory with it, and then start() logs in, opens one
 * connection per login queue and registers this object for user-status, message-status and
 * connection events. Outgoing messages pass through sendMessage, which rewrites poll and URL
 * bodies and files status listeners under message-id-plus-recipient keys; incoming server events
 * come back through messageAdded, msgStatusChange and userStatusChange, which find those listeners
 * or queue notifier runnables on the session factory. Presence subscriptions are kept by queue
 * UID. Contact folders and profiles are parsed lazily from user-setting properties and cached per
 * user until saved.
 */
package com.meltatra.im.client.api;

import com.meltatra.im.net.BooleanAccessControlList;
import com.meltatra.im.net.Config;
import com.meltatra.im.net.Connection;
import com.meltatra.im.net.ConnectionEvent;
import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.ConnectionStatusListener;
import com.meltatra.im.net.Destination;
import com.meltatra.im.net.MessageEvent;
import com.meltatra.im.net.MessageListener;
import com.meltatra.im.net.MessagePartImpl;
import com.meltatra.im.net.MessageStatusEvent;
import com.meltatra.im.net.MsgStatusListener;
import com.meltatra.im.net.QueueMsg;
import com.meltatra.im.net.Room;
import com.meltatra.im.net.Topic;
import com.meltatra.im.net.UserEvent;
import com.meltatra.im.net.UserSearchReply;
import com.meltatra.im.net.UserStatus;
import com.meltatra.im.net.UserStatusListener;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMQueue;
import com.meltatra.im.net.iIMUser;
import com.meltatra.im.util.StringUtility;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.CollaborationSession;
import com.sun.im.service.CollaborationSessionListener;
import com.sun.im.service.Conference;
import com.sun.im.service.ConferenceListener;
import com.sun.im.service.ConferenceSession;
import com.sun.im.service.ConferenceSessionListener;
import com.sun.im.service.Message;
import com.sun.im.service.MessagePart;
import com.sun.im.service.MessageStatusListener;
import com.sun.im.service.NewsChannel;
import com.sun.im.service.NewsChannelListener;
import com.sun.im.service.NewsSession;
import com.sun.im.service.NotificationSession;
import com.sun.im.service.NotificationSessionListener;
import com.sun.im.service.PersonalProfile;
import com.sun.im.service.PersonalStoreEntry;
import com.sun.im.service.PersonalStoreSession;
import com.sun.im.service.Poll;
import com.sun.im.service.PollHelper;
import com.sun.im.service.Presence;
import com.sun.im.service.PresenceAccessRule;
import com.sun.im.service.PresenceHelper;
import com.sun.im.service.PresenceInfoListener;
import com.sun.im.service.PresenceSession;
import com.sun.im.service.PresenceSubscription;
import com.sun.im.service.PresenceTuple;
import com.sun.im.service.ReadOnlyMessagePart;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * One object serves every service name that accessService accepts, and it is also the listener the
 * connection layer calls back, so the server event methods and the API methods share all the
 * fields below.
 */
public  class iIMSession implements PresenceSession, 
													ConferenceSession, 
													NewsSession,
													NotificationSession, 
													UserStatusListener, 
													MessageListener,
													MsgStatusListener,
													PersonalStoreSession,
													ConnectionStatusListener
{
	/**
	 * Holds the four connection keys that init fills and that the ConnectionFactory constructor
	 * reads; getUserId and getServiceUrl read two of them back.
	 */
	Properties _props;

	protected ConnectionFactory connectionFactory;

	/**
	 * First queue from the login configuration, used as the sender address in both createMessage
	 * methods; it stays null unless start finds queues under login type 1.
	 */
	protected iIMQueue myDestination;
	/**
	 * The first connection that start opens; messageAdded ignores events that arrive from any
	 * other connection.
	 */
	protected Connection myConnection;

	/**
	 * Maps a queue UID to its presence subscription; the array form of subscribe stores one
	 * subscription object under several UIDs.
	 */
	private Hashtable _subscriptions = new Hashtable();
	CollaborationSessionListener _sessionListener;
	iIMSessionFactory _fac;
	/**
	 * Last status published by this session; the start value 2 is the code that encodePresenceInfo
	 * writes as "CLOSED", so logout only sends an offline status after something else has been
	 * published.
	 */
	private int _status = 2;

	/**
	 * Keyed by getMessageListenerKey, so one sent message with three recipients gets three entries
	 * that share one listener; entries go when a reply arrives or a receipt ends the exchange.
	 */
	private Hashtable _messageStatusListeners = new Hashtable();
	
	/**
	 * Poll messages sent by this session, keyed by API message id, each with the helper that turns
	 * a recipient's answer into a response.
	 */
	private Hashtable _pollRecords = new Hashtable();
	/**
	 * Per-user folder collections for users other than the current one, filled by
	 * getFolders(iIMUser, String) and emptied by save.
	 */
	private Hashtable _contactLists = new Hashtable();
	/**
	 * Raw settings of those users, kept so save can write their folders back into the same
	 * property set.
	 */
	private Hashtable _userSettings = new Hashtable();
	/**
	 * The iIMUser objects matching the two caches above, needed as the owner when saving.
	 */
	private Hashtable _userCache = new Hashtable();
	/**
	 * Polls received by this session, keyed by net message id; getPoll hands each one out once.
	 */
	private Hashtable _polls = new Hashtable();
	/**
	 * Folders of the current user; null until checkContactListLoaded parses them.
	 */
	private Vector _personalFolders = null;
	private Config _config;
	private int _loginType;
	/**
	 * Profiles of other users by UID, filled by getProfile(iIMUser) and dropped once saved or
	 * removed.
	 */
	private Hashtable _profiles = new Hashtable();
	/**
	 * Per UID, the key set of the attribute map passed to loadProfile; saveProfile strips these
	 * keys before writing.
	 */
	private Hashtable _noSaveAttrs = new Hashtable();

  private iIMProfile _personalProfile;
	/**
	 * Settings key prefixes for contact folders: folder "My Friends" becomes grpkey "My_Friends"
	 * and is stored as "custom.My_Friends" = "My Friends", "cust.usr.num.My_Friends" = entry
	 * count, and "custusr.My_Friends0", "custusr.My_Friends1" and so on = entries, where a group
	 * entry value starts with "g:".
	 */
	private static final String ID_CUST_GROUP = "custom.";
	private static final String ID_CUST_USER = "custusr.";
	private static final String ID_CUST_USER_COUNT = "cust.usr.num.";
	private static final String ID_CUST_LDAP_GROUP = "g:";

    /**
     * Built once by getAccessRules and always holding exactly one rule that wraps _bacl.
     */
    private ArrayList _acl;
    private boolean _grant;

    /**
     * The boolean access list that the single rule edits; read from the server or created with
     * default true.
     */
    private BooleanAccessControlList _bacl;
    
    /**
     * Sets no field; the other constructor shows the needed order: init, then create and connect
     * the ConnectionFactory, then start.
     */
    public iIMSession() throws CollaborationException 
    {
    }

	/**
	 * Must run before the ConnectionFactory is built, because that constructor receives _props;
	 * the login type is stored as its decimal string, e.g. 1 becomes "1".
	 */
	void init(iIMSessionFactory fac,String serviceUrl, String loginName, String password,int loginType, CollaborationSessionListener listener)
		{
		_fac = fac;
		_sessionListener = listener;
		_loginType = loginType;

		_props=new Properties();
		_props.put("net.nms", serviceUrl);
		_props.put("net.user", loginName);
		_props.put("net.password", password);
		_props.put("net.login",new Integer(loginType).toString());
		}

	/**
	 * Parses the current user's folders only on the first call and reuses them afterwards; it
	 * needs _config, so it only works after start.
	 */
	void checkContactListLoaded() throws CollaborationException
		{
		if(_personalFolders == null)
			{
			_personalFolders = loadContactList(_config.userSettings,null);
			}

		}
	/**
	 * Needs a connected factory. With login type 1 and a non-null queue list, each queue gets a
	 * connection with this object as change listener, the first connection becomes myConnection
	 * and the first queue myDestination; listeners on the factory itself are added for every login
	 * type.
	 */
	void start() throws CollaborationException
		{
		_config = connectionFactory.login();


		if(_config.queues != null && _loginType == 1)
			{	
			for (int i=0;i<_config.queues.length;i++)
				{
				Connection c = connectionFactory.createConnection(_config.queues[i]);
				if(myConnection == null)
					myConnection = c;

				c.addChangeListener(this);
				c.start();
				}
			myDestination = _config.queues[0];
			}


		connectionFactory.addUserStatusListener(this);
		connectionFactory.addMsgStatusListener(this);
		connectionFactory.addConnectionStatusListener(this);

		// The current user's profile merges the directory attributes with the non-contact keys of
		// the login settings.
		_personalProfile = loadProfile(((iIMPrincipal)_config.me).getAttributes(), _config.userSettings,null);

		}	

  /**
   * Order matters: init fills _props, the factory is built from them, connect must succeed, and
   * only then can start log in.
   */
  public iIMSession(iIMSessionFactory fac,
                    String serviceUrl,
                    String loginName,
                    String password,
                    int loginType,
                    CollaborationSessionListener listener) throws CollaborationException
	{
		init(fac,serviceUrl, loginName, password, loginType, listener);

    iIMSessionFactory.debug("connecting to " + serviceUrl);

		connectionFactory = new ConnectionFactory(_props);

		// Any connect failure is printed and rethrown as a CollaborationException, so no
		// half-built session is returned.
		try
		{
			connectionFactory.connect();
		} catch (Exception e) {
			e.printStackTrace();
			throw new CollaborationException(e.toString());
		}

    iIMSessionFactory.debug("Server Version: " + connectionFactory.getServerVersionDisplayString());
		

		// start performs the login and listener registration; the debug line after it assumes both
		// succeeded.
		start();

		iIMSessionFactory.debug("Authenticated to server " + connectionFactory.getServerName() +
				  						" as " + loginName);
	}

	/**
	 * This method sets or cancels the session listener. Session events are %API level events
	 * not related to a specific service. NULL is valid, and cancels any previously set listener.
	 */
	public void setSessionListener(CollaborationSessionListener listener)
	{
		_sessionListener = listener;
	}

	/**
	 * @param service The service name
	 * @return this session, which implements all supported services
	 * @exception CollaborationException if the service is not supported
	 */
	public CollaborationSession accessService(String service) throws CollaborationException
	{
		// Exactly these five names return this session; any other name throws.
		if(service.equals("presence") ||
			service.equals("news") ||
			service.equals("conference") ||
			service.equals("pstore") ||
			service.equals("notification"))
				return this;

		throw new CollaborationException("Service not implemented");
	}

	/**
	 * The offline status goes out only when a status was published and only for login type 1; a
	 * failed update is logged and logout continues.
	 */
	public void logout() 
	{
		// mark as offline immediately, and send out offline
		// status to anybody subscribing to me.
		if (_status != 2)
		{
			_status = 2;
			if (_loginType == 1)
			{
				try 
				{
					connectionFactory.setUserStatus(2, "disconnected");
				} catch(Exception e) {
					iIMSessionFactory.debug("Failed to update status");
				}
			}

		}	

		// The session leaves the factory's registry before the connection factory is closed.
		_fac.removeSession(this);
		connectionFactory.close();
	}

	/**
	 * @param attribute The attribute name
	 * @return always null
	 */
	public String[] getValues(String attribute) throws CollaborationException 
	{
		return null;
	}

	/**
	 * @param message The message
	 * @param listener The status listener, may be null
	 */
	public void sendMessage(Message message,
							MessageStatusListener listener)
							throws CollaborationException 
	{
		// The message must be an iIMMessage created by this session, because its net message is
		// edited in place and queued.
		com.meltatra.im.net.Message m =  ((iIMMessage)message).getNetMessage();

		Destination rcpts[] = m.getTo();
		try
		{
			// The poll and URL bodies are rewritten whether or not a status listener was
			// supplied. Only the listener registration below needs one.
			if(((ReadOnlyMessagePart)message).getContentType().equals("application/x-iim-poll"))
				{
				message.getParts();
				PollRecord pr = new PollRecord();
				pr.helper = new PollHelper((String)m.getBody());
				pr.refCount = rcpts.length;
				_pollRecords.put(message.getMessageId(),pr);

				Vector answers = new Vector();
				for(int i=0;i<pr.helper.countAnswers();i++)
					{
					answers.addElement(pr.helper.getAnswer(i));
					}
				
				Hashtable ht = new Hashtable();
				m.setSubject(pr.helper.getQuestion());
				ht.put("BODY",answers);
				if(pr.helper.isCustomAnswerAllowed())
					ht.put("CUSTOM"," ");
				m.setBody(ht);
				}
			else if (((ReadOnlyMessagePart)message).getContentType().equals("text/x-iim-url"))
				{
				// should be a URL message;
				java.net.URL url = new java.net.URL((String)m.getBody());
				m.setBody(url);
				}
		}
		catch(Exception e)
		{
			throw new CollaborationException(e.toString());
		}

		// One entry per recipient: message id "m1" to users a and b gives keys "m1;" plus a's UID
		// and "m1;" plus b's UID, both pointing at the same listener.
		if (listener != null)
			{
			for(int i=0;i<rcpts.length;i++)
				{
				String key = getMessageListenerKey(message.getMessageId(),rcpts[i]);
				_messageStatusListeners.put(key,(MessageStatusListener) listener);
				iIMSessionFactory.debug("Requesting message status from "  + key);
				}
			}
		
		// Listeners are filed before the message is queued, so they are in place before any status
		// event for it can arrive.
		connectionFactory.addMsg(m);
	}

	/**
	 * The post-decrement test keeps a record for refCount + 1 calls: with refCount 2 the first
	 * call sees 2, the second 1, and the third sees 0 and removes it; every call, including that
	 * third one, still returns the helper.
	 */
	protected PollHelper getPollHelper(String msgId)
		{
		PollRecord pr = (PollRecord) _pollRecords.get(msgId);
		if(pr != null)
			{
			if(pr.refCount-- < 1)
				_pollRecords.remove(msgId);

			return pr.helper;
			}

		return null;
		}

	/**
	 * One-shot lookup: the poll is removed on the first successful read, so a second call for the
	 * same id returns null.
	 */
	protected Poll getPoll(String msgId)
		{
		Poll ph = (Poll) _polls.get(msgId);
		if(ph != null)
			_polls.remove(msgId);

		return ph; 
		}

	/**
	 * This method creates a new news channel.
	 *
	 * @param destination The address of the channel
	 * @param listener A listener for any incoming message by message basis. Can be NULL.
	 * @param permission The default permission to enforce for all client who requests access.
	 * @return the new news channel
	 */
	public NewsChannel newNewsChannel(String destination, NewsChannelListener listener, int permission) throws CollaborationException 
	{
		return new iIMNewsChannel(this,destination,listener,permission);
	}

	/**
	 * @param destination the message destination
	 * @return a new message
	 */
	public Message createMessage(String destination) throws CollaborationException 
	{
		// The address is split by createQueue, so a bare name gets the server's domain; the sender
		// is myDestination, which may be null for non-queue logins.
		iIMQueue q = createQueue(destination);
		
		return new iIMMessage(this,q,myDestination);
	}

	/**
	 * @return a new message
	 */
	public Message createMessage() throws CollaborationException 
	{
		return new iIMMessage(this,myDestination);
	}



	/**
	 * Reads back the login name that init stored under "net.user".
	 */
	protected String getUserId()
	{
		return (String)_props.get("net.user");	
	}

	/**
	 * Reads back the service URL that init stored under "net.nms".
	 */
	protected String getServiceUrl()
	{
		return (String)_props.get("net.nms");	
	}

	public Conference setupConference(
						ConferenceListener listener,
						int accessLevel) throws CollaborationException 
	{
		return new iIMConference(this, listener, accessLevel);
	}

  /**
   * Configures a public conference with a given room address.
   *
   * @param destination Room address
   * @param listener Conference listener that needs to be attached to
   * the Conference object
   * @param accessLevel One of the ConferenceSession.* parameters
   * @return A new iIMConference object
   */
  public Conference setupPublicConference(
      String destination,
	    ConferenceListener listener,
	    int accessLevel) throws CollaborationException 
	{
		// Unlike setupConference, the room address is passed on so the conference is created for
		// that destination.
		return new iIMConference(this, destination, listener, accessLevel);
	}

  /**
   * Joins a public conference on a server.
   * @param destination Conference to join
   * @param listener Conference listener
   * @return A new iIMConference object
   */
	public synchronized Conference joinPublicConference(
			String destination,
			ConferenceListener listener
			) throws CollaborationException
	{
		// Delegates with a null note.
		return joinPublicConference(destination, listener, null);
	} 

  /**
   * Joins a public conference on a server.
   * Some description might be attached.
   * @param destination Conference to join
   * @param listener Conference listener
   * @param note A note attached to the conference
   * @return A new iIMConference object
   */
	public synchronized Conference joinPublicConference(
			String destination,
			ConferenceListener listener,
			String note
			) throws CollaborationException
	{
    // The search uses a null domain and the raw destination; a null result throws, otherwise the
    // first match is joined even if several rooms matched.
    com.meltatra.im.net.Room[] r = connectionFactory.searchRooms(null,destination);

    if(r == null)
        throw new CollaborationException("Conference " + destination + " not found.");

		
		return new iIMConference(this,r[0],listener,note);
	}
			
  /**
   * Appends the server domain when the address lacks one, searches all domains, and returns a room
   * only when exactly one matches; zero or several matches give null.
   */
  private Room findRoom(String destination) throws CollaborationException
  {
    Room result=null;

		String sUid = StringUtility.appendDomainToAddress(destination, connectionFactory.getServerName());
    Room[] r = connectionFactory.searchRooms("*", sUid);

    if(r != null && r.length == 1)
    {
        result = r[0];
    }

    return result;
  } 

  /**
   * Same lookup as findRoom applied to topics: exactly one match or null.
   */
  private Topic findTopic(String destination) throws CollaborationException
  {
    Topic result=null;

		String sUid = StringUtility.appendDomainToAddress(destination, connectionFactory.getServerName());
    // look for the topic
    Topic[] t = connectionFactory.searchTopics("*", sUid);

    if(t != null && t.length == 1)
    {
        result = t[0];
    }

    return result;
  } 

	/**
	 * This method retrieves the news channel instance for
	 * a given uid.
	 *
	 * @param destination The topic identity
	 * @param listener Event listener for incoming messages on this channel
	 * @exception CollaborationException is thrown when an error occurs trying to bring up the channel
	 * @return the news channel, or null if it is not found
	 */
	public synchronized NewsChannel getNewsChannel(String destination,
						NewsChannelListener listener) throws CollaborationException 
	{
    // Returns null when the topic is missing or ambiguous rather than throwing.
    Topic t = findTopic(destination);

    if(t == null)
        return null;
		
		return new iIMNewsChannel(this, t, listener);
	}

	/**
	 * @param presentity The user ID
	 * @param listener The presence listener
	 * @return the subscription
	 */
	public PresenceSubscription subscribe(String presentity, 
					PresenceInfoListener listener) throws CollaborationException 
	{
		// Delegates with no expiry date.
		return subscribe(presentity,listener,null);
	}

	/**
	 * @param presentity The list of user IDs
	 * @param listener The presence listener
	 * @return the subscription
	 */
	public PresenceSubscription subscribe(
			String[] presentity,
			PresenceInfoListener listener) throws CollaborationException 
	{
		// Delegates with no expiry date.
		return subscribe(presentity,listener,null);
	}

	/**
	 * @param presentity The user ID
	 * @param listener The presence listener
	 * @param expires The expiration date
	 * @return the subscription
	 */
	public PresenceSubscription subscribe(String presentity,
						PresenceInfoListener listener,
						Date expires) throws CollaborationException {

		// The listener hears the current status before the subscription is stored, and the status
		// call passes true where fetch passes false; if anything throws, the UID entry is removed
		// and the error rethrown as a CollaborationException.
		iIMPresenceSubscription subs = new iIMPresenceSubscription(this,listener);
		iIMQueue q = createQueue(presentity);

		try {
			UserStatus s = (UserStatus)connectionFactory.getUserStatus(q,true);
		
			listener.onPresenceInfo(encodePresenceInfo(presentity,s));
			subs.setStatus(q,s);
			_subscriptions.put(q.getUID(),subs);

		} catch (Exception e) {
			subs = null;
			_subscriptions.remove(q.getUID());
			throw new CollaborationException(e.toString());
		}

		return subs;
	}

	/**
	 * @param presentity The list of user IDs
	 * @param listener The presence listener
	 * @param expires The expiration date
	 * @return the subscription
	 */
	public PresenceSubscription subscribe(String[] presentity,
						PresenceInfoListener listener,
						Date expires) throws CollaborationException 
	{
		// All queues are queried in one call and one subscription object is stored under every
		// UID; on failure every UID entry is removed, even those stored before the error.
		iIMPresenceSubscription subs = new iIMPresenceSubscription(this,listener);
		iIMQueue q[] = new iIMQueue[presentity.length];
		for(int i=0;i<presentity.length;i++)
			q[i] = createQueue(presentity[i]);

		try {
			UserStatus s[] = connectionFactory.getUserStatus(q,true);
			subs.setStatus(q,s);

			for(int i=0;i<s.length;i++)
				{
				_subscriptions.put(q[i].getUID(),subs);
				listener.onPresenceInfo(encodePresenceInfo(presentity[i],s[i]));
				}

		} catch (Exception e) {
			subs = null;
			for(int i=0;i<presentity.length;i++)
				_subscriptions.remove(q[i].getUID());
			throw new CollaborationException(e.toString());
		}

		return subs;

	}

	/**
	 * @param presentity The list of user IDs
	 */
	public void unsubscribe(String[] presentity) throws CollaborationException 
	{
		// Each address is normalized through createQueue, so "bob" and "bob@" plus the server name
		// hit the same entry; addresses without a subscription are skipped.
		iIMQueue q[] = new iIMQueue[presentity.length];
		for(int i=0;i<presentity.length;i++)
			{
			q[i] = createQueue(presentity[i]);
			iIMPresenceSubscription subs = (iIMPresenceSubscription) _subscriptions.get(q[i].getUID());
			if(subs != null)
				{
				_subscriptions.remove(q[i].getUID());
				subs.close();
				}
			}
	}

	/**
	 * @param presentity The user ID
	 */
	public void unsubscribe(String presentity) throws CollaborationException 
	{
			// The entry is removed whether or not a subscription existed.
			iIMQueue q = createQueue(presentity);
			iIMPresenceSubscription subs = (iIMPresenceSubscription) _subscriptions.get(q.getUID()); 
			if(subs != null)
				subs.close();
			_subscriptions.remove(q.getUID());
	}

	/**
	 * Only the first tuple of the document is read; "IDLE" and "BUSY" both give 4, so a published
	 * "BUSY" later reads back as "IDLE"; the note becomes the reason and the third UserStatus
	 * argument is always -1.
	 */
	protected static UserStatus decodePresenceInfo(String presenceInfo) throws CollaborationException 
	{
		PresenceHelper ph;
		try
		{
			ph = new PresenceHelper(presenceInfo);
		} 
		catch(Exception e)
		{
			throw new CollaborationException(e.toString());
		}

		// Unknown status strings throw instead of falling back to a default.
		PresenceTuple pt = (PresenceTuple) ph.getTuples().iterator().next();
	
		int intStatus; 
		if(pt.getStatus().equals("OPEN"))
			intStatus = 1;
		else if(pt.getStatus().equals("CLOSED"))
			intStatus = 2;
		else if(pt.getStatus().equals("AWAY"))
			intStatus = 3;
		else if(pt.getStatus().equals("IDLE"))
			intStatus = 4;
		else if(pt.getStatus().equals("BUSY"))
			intStatus = 4;
		else if(pt.getStatus().equals("FORWARDED"))
			intStatus = 6;
		else
			throw new CollaborationException("Unsupported Presence status: " + pt.getStatus());

		return new UserStatus(intStatus,pt.getNote(),-1);
	} 

	/**
	 * Reverse of decodePresenceInfo: a status of 3 with reason "lunch" becomes one tuple with
	 * status "AWAY" and note "lunch"; status -1 and any unmapped code throw.
	 */
	protected static String encodePresenceInfo(String destination,UserStatus status) throws CollaborationException 
	{
		Presence p = new Presence(destination);
		PresenceTuple tuple = new PresenceTuple(destination);
		tuple.addNote(status.getReason());

		switch(status.getStatus())
		{
			case 3:
				tuple.setStatus("AWAY");
				break;

			case 4:
				tuple.setStatus("IDLE");
				break;

			case 6:
				tuple.setStatus("FORWARDED");
				break;

			case 2:
				tuple.setStatus("CLOSED");
				break;

			case 1:
				tuple.setStatus("OPEN");
				break;

			case -1:
				throw new CollaborationException("An error occurred while retrieving presence status");

			default:
				throw new CollaborationException("Unsupported Status value: " + status.getStatus());
		} 

		p.addTuple(tuple);

		return p.toString();
	}

	/**
	 * Only login type 1 publishes; _status changes only after the server call returns, so a failed
	 * call leaves logout's check unchanged.
	 */
	public void publish(String presenceInfo) throws CollaborationException 
	{
		if(_loginType != 1)
			return; // do not publish status for admin login

		UserStatus s = decodePresenceInfo(presenceInfo);
		connectionFactory.setUserStatus(s.getStatus(),s.getReason());
		_status = s.getStatus();
	}

	/**
	 * @param presentity The user ID
	 * @param listener The listener
	 */
	public void fetch(String presentity, 
				PresenceInfoListener listener) throws CollaborationException 
	{
		// A subscribed user's status comes from the subscription's cached copy; anyone else is
		// asked from the server.
		iIMQueue q = createQueue(presentity);
		iIMPresenceSubscription subs = (iIMPresenceSubscription) _subscriptions.get(q.getUID()); 
		UserStatus s;
		if(subs != null)
			s = subs.getStatus(q);
		else
			s = (UserStatus)connectionFactory.getUserStatus(q,false);
		listener.onPresenceInfo(encodePresenceInfo(presentity,s));
	}

	/**
	 * @param presentity The user ID
	 * @return the encoded presence information
	 */
	public String fetch(String presentity) throws CollaborationException 
	{
		// Same cached-or-server lookup as the listener form, returned as an encoded presence
		// document.
		iIMQueue q = createQueue(presentity);
		iIMPresenceSubscription subs = (iIMPresenceSubscription) _subscriptions.get(q.getUID()); 

		UserStatus s;
		if(subs != null)
			s = subs.getStatus(q);
		else
			s = (UserStatus)connectionFactory.getUserStatus(q,false);
			
		return encodePresenceInfo(presentity,s);
	}

	/**
	 * @param presentity The array of user IDs
	 * @param listener The listener 
	 */
	public void fetch(String[] presentity, 
				PresenceInfoListener listener) throws CollaborationException 
	{
		// Subscribed users are reported at once in input order; the rest are collected and fetched
		// in one server call afterwards, and those documents are built from the queue UID rather
		// than the string the caller passed.
		ArrayList list = new ArrayList();
		for(int i=0;i<presentity.length;i++)
			{
			iIMQueue q = createQueue(presentity[i]);
			iIMPresenceSubscription subs = (iIMPresenceSubscription) _subscriptions.get(q.getUID());
			if(subs != null)
				{
				UserStatus s = subs.getStatus(q);
				listener.onPresenceInfo(encodePresenceInfo(presentity[i],s));
				}
			else
				list.add(q);
			}

		iIMQueue[] qarray = new iIMQueue[list.size()];
		int ix=0;
		for(Iterator i=list.iterator(); i.hasNext();)
			qarray[ix++] = (iIMQueue) i.next();

		try {
			UserStatus[] s = connectionFactory.getUserStatus(qarray,false);	
			for(int i=0;i<qarray.length;i++)
				listener.onPresenceInfo(encodePresenceInfo(qarray[i].getUID(),s[i]));
		} catch (Exception e) {
			throw new CollaborationException(e.toString());
		}
	}

	/**
	 * An '@' after the first character splits name and domain, so "bob@d1" gives ("bob", "d1"); no
	 * '@' or a leading one keeps the whole string as the name with the server's domain.
	 */
	protected iIMQueue createQueue(String address)
		{
		int n = address.indexOf('@');
		String name;
		String domain;
		if(n <= 0)
			{
			name = address;
			domain = connectionFactory.getServerName();
			}
		else
			{
			name = address.substring(0,n);
			domain = address.substring(n+1);
			}

		return new iIMQueue(name, domain);
		}



	/**
	 * @param presentity The array of user IDs
	 * @return the encoded presence information, in the order of the input
	 */
	public String[] fetch(String[] presentity) throws CollaborationException {
		// Unsubscribed slots stay null while their queues go into one batch; the loop then fills
		// each null slot in order. For [a, b, c] with only b subscribed, qarray is [a, c]: i=0
		// fills slot 0, i=1 skips slot 1 and fills slot 2.
		String result[] = new String[presentity.length];
		ArrayList list = new ArrayList();
		for(int i=0;i<presentity.length;i++)
			{
			iIMQueue q = createQueue(presentity[i]);
			iIMPresenceSubscription subs = (iIMPresenceSubscription) _subscriptions.get(q.getUID());
			if(subs != null)
				{
				UserStatus s = subs.getStatus(q);
				result[i] = encodePresenceInfo(presentity[i],s);
				}
			else
				{
				result[i] = null;
				list.add(q);
				}
			}

		iIMQueue[] qarray = new iIMQueue[list.size()];
		int ix=0;
		for(Iterator i=list.iterator(); i.hasNext();)
			qarray[ix++] = (iIMQueue) i.next();

		UserStatus[] s = connectionFactory.getUserStatus(qarray,false);
		int j = 0;
		for(int i=0;i<qarray.length;i++)
			{
			while(result[j] != null)
				j++;

			result[j] = encodePresenceInfo(presentity[j],s[i]);
			j++;
			}

		return result;
	}

	/**
	 * This method lists the available news channels in a given domain
	 *
	 * @param domain The domain of interest
	 * @return java.util.Collection
	 */
	public synchronized Collection listNewsChannels(String domain
							) throws CollaborationException 
	{
		// get a list of bulletin boards owned by the server
		iIMSessionFactory.debug("Looking for bulletin boards in " + connectionFactory.getServerName());

		// A null topic list gives an empty collection rather than null.
		Topic topics[] = connectionFactory.getTopics(domain);
		ArrayList list = new ArrayList();
		if(topics != null)
			{
			for(int i=0;i<topics.length;i++)
				{
				iIMSessionFactory.debug("Found news channel: " + ((Destination)topics[i]).getName());
				list.add(new iIMNewsChannel(this,topics[i]));
				}
			}

		return list;
	}

	/**
	 * Method listPublicConferences.
	 * @param domain The domain
	 * @return Collection
	 * @exception CollaborationException
	 */
	public synchronized Collection listPublicConferences(String domain) throws CollaborationException
	{
		// get a list of public conferences in the domain
		iIMSessionFactory.debug("Looking for public conferences in " + connectionFactory.getServerName());

		// Here the domain is the first argument and the name pattern is "*", the reverse of
		// findRoom's call.
		Room rooms[] = connectionFactory.searchRooms(domain,"*");
		ArrayList list = new ArrayList();
		if(rooms != null)
			{
			for(int i=0;i<rooms.length;i++)
				{
				iIMSessionFactory.debug("Found conference: " + ((Destination)rooms[i]).getName());
				list.add(new iIMConference(this,rooms[i]));
				}
			}

		return list;
	}

	/**
	 * Method getPublicConference.
	 * @param destination The room name or Ldap address
	 * @return Conference The conference, or null if it is not found
	 * @exception CollaborationException
	 */
	public synchronized Conference getPublicConference(String destination) throws CollaborationException
	{
		// Returns null when findRoom finds no room or more than one.
		Room r;
		Conference c = null;

		StringUtility.getDomainFromAddress(destination, connectionFactory.getServerName());
		r = findRoom(destination);
		if(r != null)
			c = new iIMConference(this,r);

		return c;
	}
			
	/**
	 * This method is a callback for the Connection class when receiving a user status change
	 */
	public void userStatusChange(UserEvent e)
	{
		// Events for unsubscribed UIDs are ignored; the listener is fired with the new status
		// before the cached status is replaced, and an encoding failure skips both.
		iIMPresenceSubscription subs = (iIMPresenceSubscription)_subscriptions.get(e.getUID()); 
		try
		{
		if(subs != null){
			subs.fire(encodePresenceInfo(e.getUID(),e.getStatus()));
			subs.setStatus(e.getUID(),e.getStatus());
			}
		} catch (CollaborationException x) {
			x.printStackTrace();
		}
	}

	/**
	 * This method is a callback invoked by the connection object when a message is received
	 */
	public void messageAdded(MessageEvent e)
	{
		// Dispatches each incoming message on its content type; unrecognized types are only
		// logged.
		iIMSessionFactory.debug("message received");
		// check that the message arrived on this session's connection
		if(((Object)e.getConnection()).equals(myConnection))
		{
			QueueMsg m = (QueueMsg) e.getMsg();
			iIMSessionFactory.debug("message received for me: " + 
									((iIMPrincipal)connectionFactory.getCurrentUser()).getUID() + " from " +
									((com.meltatra.im.net.Message )m).getFrom().getUID());
			// valid message. String may be a conference invite or an IM
			String ct = ((com.meltatra.im.net.Message )m).getContentType();

			try 
			{
				if(ct.equals("net/invite"))
				{
					iIMSessionFactory.debug("invite received");
					// Is a Room invite.
					Object[] a = (Object[])((com.meltatra.im.net.Message)m).getBody();
					iIMSessionFactory.debug(a.length + " objects in body");

					String invitation = (String)a[0];
					Room room = (Room)a[1];

					iIMSessionFactory.debug("invitation to join " + ((Destination)room).toString() + " : " + invitation);

					iIMConference c = new iIMConference(this,room);

					// Invites need a ConferenceSessionListener; the notifier is queued on the
					// factory instead of calling the listener on this callback thread.
					if(_sessionListener instanceof ConferenceSessionListener)
					{
						// create an iIMMessage object for the invitation
						iIMMessage message = new iIMMessage(this,m);
						((MessagePartImpl)message).setContent(invitation);

						// let the conference framework generate the invitation event first before processing
						// any other message
						InviteNotifier inv = new InviteNotifier(c,message, (ConferenceSessionListener) _sessionListener);
						_fac.addRunnable(inv);
					}
					else
						iIMSessionFactory.debug("Not a Conference Session - cannot process invites");
				}
				else if (ct.equals("net/text") ||
						   ct.equals("net/html") ||
						   ct.equals("net/htmlex") ||
						   ct.equals("net/url") ||
						   ct.equals("net/urlex") )
				{
					// Plain, HTML and URL messages are delivered only to a
					// NotificationSessionListener; with any other listener they are dropped
					// without a log line.
					if(_sessionListener instanceof NotificationSessionListener)
					{
						Message message = new iIMMessage(this,m);
						NewMessageNotifier nmn = new NewMessageNotifier(message,(NotificationSessionListener) _sessionListener);
						_fac.addRunnable(nmn);
					}
				}
				else if(ct.equals("net/reply"))
					{
					// a reply to an earlier message
					String key = getMessageListenerKey(m.getCorrelationMsgId(), ((com.meltatra.im.net.Message)m).getFrom());
					MessageStatusListener msl = (MessageStatusListener) _messageStatusListeners.get(key);
					if(msl != null)
						{
						Message message = new iIMMessage(this,m);
						msl.onReply(message);
						_messageStatusListeners.remove(key);
						iIMSessionFactory.debug("Removed status listener: " + key);
						}
					else
						{
						iIMSessionFactory.debug(" !!! No listener corresponds to this reply");
						}
					}
				else if(ct.equals("net/pollreply"))
					{
					// Poll answers are handled only when the session listener is a
					// NotificationSessionListener; the stored poll helper converts the answer body
					// into response text, and the status listener is removed even when no poll
					// record was found.
					if(_sessionListener instanceof NotificationSessionListener)
						{
						String key = getMessageListenerKey(m.getCorrelationMsgId(), ((com.meltatra.im.net.Message)m).getFrom());
						MessageStatusListener msl = (MessageStatusListener) _messageStatusListeners.get(key);
						if(msl != null)
							{
							PollHelper ph = getPollHelper(m.getCorrelationMsgId());
							if(ph != null)
								{
								// a reply to an earlier message
								String content = ph.createResponse((String)(((com.meltatra.im.net.Message)m).getBody()));
								Message message = new iIMMessage(this,m);
								((MessagePart)message).setContent(content);
								msl.onReply(message);
								}
							else
								{
								iIMSessionFactory.debug(" !!! No poll corresponds to this poll response");
								}

							_messageStatusListeners.remove(key);
							iIMSessionFactory.debug("Removed status listener: " + key);
							}
						else
							iIMSessionFactory.debug(" !!! No listener corresponds to this reply: " + getMessageListenerKey(m.getCorrelationMsgId(), ((com.meltatra.im.net.Message)m).getFrom()));
						}
					}
				else if(ct.equals("net/poll"))
					{
					if(_sessionListener instanceof NotificationSessionListener)
						{
						// The incoming Hashtable is turned back into a Poll from the subject, the
						// "BODY" answers and the presence of "CUSTOM", and that Poll is kept under
						// the net message id for getPoll.
						Message message = new iIMMessage(this,m);

						Hashtable ht = (Hashtable)((com.meltatra.im.net.Message)m).getBody();
						Vector answers = (Vector)ht.get("BODY");
						boolean allowCustom = false;
						if(ht.get("CUSTOM") != null)
							allowCustom = true;

						Poll helper = new Poll(((com.meltatra.im.net.Message)m).getSubject(),answers,allowCustom);
						((MessagePart)message).setContent(helper.toString());

						// keep the poll by message id until it is answered
						_polls.put(((com.meltatra.im.net.Message)m).getMsgid(),helper);
		
						NewMessageNotifier nmn = new NewMessageNotifier(message,(NotificationSessionListener) _sessionListener);
						_fac.addRunnable(nmn);
						}
					}
				else
					{
					iIMSessionFactory.debug("Unrecognized content type: " + ((com.meltatra.im.net.Message)m).getContentType());
					}
			}
			catch (CollaborationException ex)
			{
				ex.printStackTrace();
			}
		}
		else
		{
			iIMSessionFactory.debug("Connection mismatch");
		}
	}

	/**
	 * This method is a callback for the Connection class when a message is deleted
	 */
	public void messageDeleted(com.meltatra.im.net.MessageEvent e)
	{
		// Only writes a debug line; a deletion changes no session state.
		iIMSessionFactory.debug("GROS CACA");
	}

	/**
	 * This method converts an API permission set to its net counterpart. 
	 */
	protected static int getNetAccessLevel(int accessLevel) throws CollaborationException 
	{
		// Maps API access levels to net ones: 1 to 1, 2 and 14 to 2, 4 to 6, 30 to 14; every other
		// value throws.
		switch(accessLevel)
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
				throw new CollaborationException("Invalid access level " + accessLevel);
		}
	}

	/**
	 * This method converts a net permission to its API equivalent.
	 */
	protected static int getConference(int netAccessLevel) throws CollaborationException 
	{
		// Reverse of getNetAccessLevel; net 2 always maps back to 2, so an API level of 14 returns
		// as 2.
		switch(netAccessLevel)
		{
			case 1:
				return 1;
			case 2:
				return 2;
			case 6:
				return 4;
			case 14:
				return 30;
			default:
				throw new CollaborationException("Invalid net access level " + netAccessLevel);
		}
	}

	// map the net message status to the API message status
	private int getApiStatus(int netStatus) throws CollaborationException 
	{
		// Net -2 and -1 both map to API 2; every unlisted code throws.
		switch(netStatus)
		{
			case -4:
				return 3;

			case -3:
				return 6;

			case -2:
				return 2;

			case -1:
				return 2;

			case 0:
				return 1;

			case 1:
				return 7;

			case 2:
				return 4;

			case 3:
				return 5;
			
			default:
				throw new CollaborationException("Unsupported Net Message status: " + netStatus);
		}
	} 

	/**
	 * Reverse of getApiStatus; API 2 always maps to net -1.
	 */
	private int getNetStatus(int status) throws CollaborationException 
	{
		switch(status)
		{
			case 1:
				return 0;

			case 2:
				return -1;

			case 3:
				return -4;

			case 4:
				return 2;

			case 5:
				return 3;

			case 6:
				return -3;

			case 7:
				return 1;
			
			default:
				throw new CollaborationException("Unsupported Message status: " + status);
		}
	}

	/**
	 * For message "m1" to a recipient with UID "u1" the key is "m1;u1".
	 */
	private String getMessageListenerKey(String messageId,Destination d)
		{
		return messageId + ";" + d.getUID();
		}
	/**
	 * Message status change for broadcast destinations. 
	 * Callback of the MsgStatusListener of the com.meltatra.im.net package
	 */
	public void msgStatusChange(MessageStatusEvent e)
	{
		// A receipt without a listener is ignored; an unmappable status is printed and treated as
		// 2.
		String key = getMessageListenerKey(e.getMsgid() ,e.getDestination());
		MessageStatusListener l = (MessageStatusListener) _messageStatusListeners.get(key);
		if(l != null)
			{
			int status = 2;
			try
			{
				status = getApiStatus(e.getStatus());
			}
			catch(CollaborationException x)
			{
				x.printStackTrace();
			}

			boolean more = l.onReceipt(e.getDestination().getUID(),status);

			// The listener is dropped when it returns false or the status is 2, 6 or 3 (net -1 or
			// -2, -3, -4); other receipts such as net 0, API 1, keep it for further updates.
			if(!more || status == 2 ||
								 status == 6 ||
								 status == 3)
				{
				_messageStatusListeners.remove(key);
				iIMSessionFactory.debug("Removed status listener: " + key);
				}
			}
	}

	/**
	 * Parses folders and their entries from the settings and removes every consumed "custom." and
	 * "custusr." key from the passed Properties, so the caller's settings keep no contact keys;
	 * save writes them back.
	 */
	private Vector loadContactList(Properties p, iIMUser owner) throws CollaborationException
		{
		Vector folders = new Vector(10);
		ArrayList contactList = new ArrayList(10);
		ArrayList uidList = new ArrayList(10);
		ArrayList gidList = new ArrayList(10);

		if(p == null)
			return folders;

		Enumeration e = p.keys();
		while(e.hasMoreElements())
			{
			String temp = (String)e.nextElement();
			if(temp.startsWith(ID_CUST_GROUP))
				{
				String grp = p.getProperty(temp);
				iIMContactList folder = new iIMContactList(this,grp, owner);
				// Duplicates are detected through iIMContactList equality; a duplicate folder's
				// keys are left in place and its entries are not read.
				if(!folders.contains(folder))
					{
					folders.addElement(folder);

					String grpkey = grp.replace(' ','_');

					String sCount = p.getProperty (ID_CUST_USER_COUNT + grpkey);
					p.remove(temp);

					iIMSessionFactory.debug("Found folder : " + grp);

					int num;
					// Without a count key the folder stays empty; a malformed count is printed and
					// the folder is kept, also empty.
					if(sCount != null)
						{
						try
							{
							num = Integer.parseInt(sCount);
							}
						catch(Exception x)
							{
							x.printStackTrace();
							continue;
							}

						iIMSessionFactory.debug("# contacts = " + num);
						for(int n=0; n < num; n++)
							{
							String usrkey = ID_CUST_USER + grpkey + Integer.toString(n);
							String id = p.getProperty(usrkey);
							// Missing indexes are skipped, so gaps such as 0 and 2 without 1 still
							// load both entries.
							if(id != null)
								{
								iIMSessionFactory.debug("Found user : " + id);
								// check if it is a contact or contact group
								if(id.startsWith(ID_CUST_LDAP_GROUP))
									{
									id = id.substring(ID_CUST_LDAP_GROUP.length());
									iIMContactGroup contact = new iIMContactGroup(this, id);
									contact.addToFolder(folder);
									gidList.add(id);
									contactList.add(contact);
									}
								else
									{
									iIMContact contact = new iIMContact(this, id);
									contact.addToFolder(folder);
									uidList.add(id);
									contactList.add(contact);
									}

								p.remove(usrkey);
								}	
							}
						}
					}
				}
			}

			// retrieve contact data

		// build an array for user name retrieval
		int n = uidList.size();
		// The UID and group-id arrays follow the order in which entries were found, which is the
		// order the later loops depend on.
		int i=0;
		String[] uidArray = new String[n];
		for(Iterator iter = uidList.iterator(); iter.hasNext();)
			uidArray[i++] = (String) iter.next();

		// build an array for group name retrieval
		int m = gidList.size();
		int j=0;
		String[] gidArray = new String[m];
		for(Iterator iter = gidList.iterator(); iter.hasNext();)
			gidArray[j++] = (String) iter.next();

		iIMContact[] contactArray = new iIMContact[n];
		iIMContactGroup[] contactGroupArray = new iIMContactGroup[m];
		i=j=0;

		for(Iterator iter = contactList.iterator(); iter.hasNext();)
		{
			PersonalStoreEntry entry = (PersonalStoreEntry) iter.next();
			// The == test compares string references, so an entry counts as a contact only when
			// getType returns the same "contact" instance; every other entry is filed as a group.
			if (entry.getType() == "contact")
			{
				contactArray[i++] = (iIMContact)entry;
			}
			else
			{
				contactGroupArray[j++] = (iIMContactGroup)entry;
			}
		}

		// The user array is read as parallel to uidArray: position j fills contact j, and a null
		// result removes that contact.
		iIMUser[] users = connectionFactory.getiIMUsersFromUIDs(uidArray);
    for(j = 0; j < users.length; j++)
    {
			if(users[j] != null)
      	contactArray[j].setiIMUser(users[j]);
			else
      	contactArray[j].remove();
    }

		// Same parallel fill for groups: a null group removes its entry.
		com.meltatra.im.net.iIMGroup[] groups = connectionFactory.getiIMGroupsFromUIDs(gidArray);

    for(j = 0; j < groups.length; j++)
    {
           if(groups[j] != null)
           contactGroupArray[j].setiIMGroup(groups[j]);
      else
          contactGroupArray[j].remove();
    }

		return folders;
		}

	/**
	 * This method should be invoked to save the local contact lists
	 * to permanent storage (on the server). This can only be called
	 * when connected, since it requires writing back to the server.
	 */
	public void save() throws CollaborationException 
	{
		// The current user's folders are written first; then each other user with all three caches
		// present is written, and all three caches are cleared so the next getFolders reloads from
		// the server.
		checkContactListLoaded();

		save(_config.userSettings,_personalFolders,null);

		Enumeration e = _contactLists.keys();
		while(e.hasMoreElements())
			{
			String uid = (String) e.nextElement();
			Properties p = (Properties) _userSettings.get(uid);
			iIMUser u = (iIMUser) _userCache.get(uid);
			Collection folders = (Collection) _contactLists.get(uid);

			if (u != null && folders != null && p != null)
				{
				iIMSessionFactory.debug("Saving for: " + uid + "/" + ((iIMPrincipal)u).getUID());
				save(p,folders,u);

				}
			}
		_contactLists.clear();
		_userSettings.clear();
		_userCache.clear();
	}

	/**
	 * A null owner saves everything; otherwise only that user's cached folders are written and
	 * their cache entries dropped, and a user with nothing cached is a no-op.
	 */
	public void save(iIMUser owner) throws CollaborationException 
		{
		if(owner == null)
			{
			save();
			return;
			}

		try
			{
			String uid = ((iIMPrincipal)owner).getUID();
			Properties p = (Properties)_userSettings.get(uid);
			Collection folders = (Collection)_contactLists.get(uid);
			if(folders != null && p != null)
				{
				save(p,folders,owner);
				_contactLists.remove(uid);
				_userSettings.remove(uid);
				_userCache.remove(uid);
				}
			}
		catch(Exception e)
			{
			throw new CollaborationException(e.toString());
			}

		}
	/**
	 * The settings are cloned, so the cached Properties are not changed; for each folder the
	 * group, count and indexed entry keys are added, e.g. a folder "Work" with one contact gives
	 * "custom.Work", "cust.usr.num.Work" = "1" and "custusr.Work0" = its "im" address.
	 */
	protected void save(Properties props, Collection folders, iIMUser user) throws CollaborationException
		{
		Properties p;
		if(props != null)
			p = (Properties) props.clone();
		else
			p = new Properties();

		for(Iterator iter = folders.iterator(); iter.hasNext();)
			{
			iIMContactList cl = (iIMContactList) iter.next();
			Collection entries = (Collection) cl.getEntries();
			String grp = cl.getDisplayName();
			String grpkey = grp.replace(' ','_');
			p.put(ID_CUST_GROUP + grpkey,grp);
			p.put(ID_CUST_USER_COUNT + grpkey,Integer.toString(entries.size()));
			int index = 0;
			for (Iterator i=entries.iterator(); i.hasNext();)
				{
				PersonalStoreEntry e = (PersonalStoreEntry)i.next();
				// The same reference comparison as in loadContactList decides whether an entry is
				// written as an address or as "g:" plus its entry id.
				if (e.getType() == "contact")
				{
					iIMContact c = (iIMContact)e;
					p.put(ID_CUST_USER + grpkey + Integer.toString(index),
				      c.getAddress("im"));
				}
				else
				{
					iIMContactGroup g = (iIMContactGroup)e;
					p.put(ID_CUST_USER + grpkey + Integer.toString(index),
					      ID_CUST_LDAP_GROUP + g.getEntryId());
				}

				index++;
				}
			}

		try
			{
			connectionFactory.saveUserSettings(user,p,false);
			}
		catch(Exception e)
			{
			throw new CollaborationException(e.toString());
			}
		}

	/**
	 * Returns a collection of PersonalStoreEntry instances.
	 */
	public Collection getEntries(String entryType) throws CollaborationException 
	{
		// Only "conference" is served here, from all rooms; a null room list gives an empty list,
		// and every other type returns null.
		if(entryType.equals("conference"))
			{
			com.meltatra.im.net.Room[] r = connectionFactory.getRooms("*");
			LinkedList l = new LinkedList();
			if(r == null)
				return l;

			for(int i=0;i<r.length;i++)
				{
				l.add(new iIMConference(this,r[i]));
				}

			return l;
			}

		return null;
	}

	/**
	 * Conferences are matched on their fully qualified name; every other type is searched in the
	 * current user's folders.
	 */
	public PersonalStoreEntry getEntry(String entryType, String entryId) 	throws CollaborationException {
		if(entryType.equals("conference"))
			{
			com.meltatra.im.net.Room[] r = connectionFactory.getRooms("*");
			if(r == null)
				return null;
			for(int i=0;i<r.length;i++)
				{
				if(((Destination)r[i]).getFQName().equals(entryId))
					return new iIMConference(this,r[i]);
				}

			return null;
			}

		checkContactListLoaded();
		return getEntry(entryType,entryId,_personalFolders);
	} 

  public PersonalStoreEntry getEntry(CollaborationPrincipal principal,
									  String entryType,
									  String entryId) throws CollaborationException
	{
		// The principal must be an iIMCollaborationPrincipal; its folders are loaded and cached by
		// getFolders.
		Collection folders = getFolders(principal,"book");
		if(folders != null)
			return getEntry(entryType,entryId,folders);

		return null;
	}

	/**
	 * "abook" and "book" match a folder by display name; "contact" and "group" append the server
	 * domain to the id and return the first folder holding it; other types return null.
	 */
	public PersonalStoreEntry getEntry(String entryType, String entryId, Collection folders) 	throws CollaborationException {
		if(entryType.equals("abook") ||
			entryType.equals("book"))
			{
			for (Iterator iter = folders.iterator(); iter.hasNext();)
				{
				iIMContactList cl = (iIMContactList)iter.next();
				if (cl.getDisplayName().equals(entryId))
					return cl;
				}
			return null;
			}
		else
			if (entryType.equals("contact"))
			{
			String uid = StringUtility.appendDomainToAddress(entryId, connectionFactory.getServerName());
			for (Iterator iter = folders.iterator(); iter.hasNext();)
				{
				iIMContactList cl = (iIMContactList)iter.next();
				PersonalStoreEntry c = cl.getEntry(uid);
				if (c != null)
					return c;
				}
			return null;

			}
			else
			if (entryType.equals("group"))
			{
			String gid = StringUtility.appendDomainToAddress(entryId, connectionFactory.getServerName());
			for (Iterator iter = folders.iterator(); iter.hasNext();)
				{
				iIMContactList cl = (iIMContactList)iter.next();
				PersonalStoreEntry c = cl.getEntry(gid);
				if (c != null)
					return c;
				}
			}

			return null;
	} 

	/**
	 * @return the personal folders of the current user
	 */
	public Collection getFolders(String entryType) throws CollaborationException 
	{
		// Returns the live folder collection, so changes through it reach the next save; the entry
		// type is not read.
		checkContactListLoaded();
		return _personalFolders;
	}

	public Collection getFolders(CollaborationPrincipal p, String entryType) throws CollaborationException 
		{
		// Unwraps the net user from the principal, which must be an iIMCollaborationPrincipal.
		iIMUser u = (iIMUser) ((iIMCollaborationPrincipal)p).getiIMPrincipal();
		return getFolders(u,entryType);
		}

	/**
	 * Loads the current user's folders first, then another user's settings on first use; the
	 * folders, settings and user are cached together because save needs all three.
	 */
	public Collection getFolders(iIMUser u,String entryType) throws CollaborationException
		{
		try
			{
			checkContactListLoaded();
			Collection folders = (Collection) _contactLists.get(((iIMPrincipal)u).getUID());
			if(folders == null)
				{
				Properties settings = connectionFactory.getUserSettings(u);
				folders = loadContactList(settings,u);
				_contactLists.put(((iIMPrincipal)u).getUID(),folders);
				_userSettings.put(((iIMPrincipal)u).getUID(),settings);
				_userCache.put(((iIMPrincipal)u).getUID(),u);
				}

			return folders;
			}
		catch(Exception e)
			{
			throw new CollaborationException(e.toString());
			}
		}


	/**
	 * Folders created here are added to the current user's folder collection.
	 */
	public PersonalStoreEntry createEntry(String entryType,
										  String displayName) throws CollaborationException 
	{
		checkContactListLoaded();
		return createEntry(null, entryType, displayName, _personalFolders);
	}

	public PersonalStoreEntry createEntry(
				CollaborationPrincipal owner, 
				String entryType,
                String displayName) throws CollaborationException 
	{
		checkContactListLoaded();

		// The owner must be an iIMCollaborationPrincipal; a user without folders gets a fresh
		// Vector that is not cached.
		iIMUser u = (iIMUser)((iIMCollaborationPrincipal)owner).getiIMPrincipal();
		Collection folders = getFolders(owner,"book");

		if(folders == null)
				folders = new Vector();

		return createEntry(u,entryType,displayName,folders);
	}


	/**
	 * A folder name already in the collection throws; contacts and groups are only constructed
	 * here and are not added to any folder.
	 */
	private PersonalStoreEntry createEntry(iIMUser u,String entryType,
										  String displayName,
										  Collection folders) throws CollaborationException 
	{
		checkContactListLoaded();
		
		if (entryType.equals("book") || entryType.equals("abook"))
			{
			PersonalStoreEntry entry = getEntry(entryType, displayName,folders);
			if (entry != null)
				 throw new CollaborationException("Folder name " + displayName + " already present!");
			iIMContactList newcl = new iIMContactList(this, displayName,u);

			folders.add(newcl);

			return newcl;
			}
		else if (entryType.equals("contact"))
			return new iIMContact(this, displayName);
		else if (entryType.equals("group"))
			return new iIMContactGroup(this, displayName);

		throw new CollaborationException("Unsupported entry type: " + entryType);
	}

	/**
	 * Removes the folder from the owner's collection, or from the current user's when u is null,
	 * and writes the change at once; a null u makes save write everything.
	 */
	protected void removeContactList(iIMContactList cl,iIMUser u) throws CollaborationException
		{
		checkContactListLoaded();

		Collection folders;
		if(u != null)
			{
			iIMSessionFactory.debug("removing contact list " + cl.getDisplayName() + " for " + ((iIMPrincipal)u).getUID());
			folders = getFolders(u,"book");
			}
		else
			{
			iIMSessionFactory.debug("removing contact list " + cl.getDisplayName());
			folders = _personalFolders;
			}

		if(folders != null)
			folders.remove(cl);

		save(u);
		}


	/**
	 * Settings keys are put after the attributes, so a key in both keeps the settings value;
	 * contact-list keys are never copied into the profile.
	 */
	private iIMProfile loadProfile(Map m,Properties p,iIMUser owner) throws CollaborationException
		{
		Properties prop = new Properties();
		iIMUser u = owner;
		if(u == null)
			u = connectionFactory.getCurrentUser();

		// Typically, m is the returned attribute list from ldap
		// While p is a list of attributes that represents additional properties
		// in the common space this is a cross of both. Only the p properties can
		// be saved.
		//
		// This information will be used in saveProfile
		_noSaveAttrs.put(((iIMPrincipal)u).getUID(),m.keySet());

		prop.putAll(m);

		if(p != null)
			{
			Iterator i = p.entrySet().iterator();
			while(i.hasNext())
				{
				Map.Entry e = (Map.Entry)i.next();
				String temp = (String)e.getKey();
				if(!temp.startsWith(ID_CUST_GROUP) &&
					!temp.startsWith(ID_CUST_USER) &&
					!temp.startsWith(ID_CUST_USER_COUNT))
					prop.put(temp,e.getValue());
				}
			}

		iIMProfile profile = new iIMProfile(this,"IM Profile",prop, owner);
		return profile;
		}

	public PersonalProfile getProfile() 
		throws CollaborationException
		{
		return _personalProfile;
		}	

	public PersonalProfile getProfile(CollaborationPrincipal principal) 
		throws CollaborationException
		{
		iIMUser u = (iIMUser)((iIMCollaborationPrincipal)principal).getiIMPrincipal();
		return getProfile(u);
		}

	/**
	 * Cached per UID; the settings come from _userSettings, which only getFolders fills, so
	 * without a prior getFolders the profile holds attributes alone.
	 */
	private PersonalProfile getProfile(iIMUser u) 
		throws CollaborationException
		{
		if(u == null)
			return _personalProfile;

		PersonalProfile profile=null;
		try
			{
			// check if found in cache. If not, create one
			profile = (PersonalProfile)_profiles.get(((iIMPrincipal)u).getUID());

			if(profile == null)
				{
				// Not found. Ask for attribute values
				Properties p = (Properties)_userSettings.get(((iIMPrincipal)u).getUID());
				profile = loadProfile(((iIMPrincipal)u).getAttributes(),p,u);
				_profiles.put(((iIMPrincipal)u).getUID(),profile);
				}
			}

		catch(Exception e)
			{
			throw new CollaborationException(e.toString());
			}

		return profile;
		}

	public void saveProfile() 
		throws CollaborationException
		{
		// The current user's profile is written from the object built during start.
		saveProfile(_personalProfile,connectionFactory.getCurrentUser());
		}	

	/**
	 * A null owner saves the current user's profile; otherwise only a cached profile is written,
	 * then both its cache and its attribute-key record are dropped.
	 */
	public void saveProfile(iIMUser owner) 
		throws CollaborationException
		{
		if(owner == null)
			{
			saveProfile();
			return;
			}

		try
			{
			String uid = ((iIMPrincipal)owner).getUID();
			iIMProfile profile = (iIMProfile)_profiles.get(uid);
			if(profile != null)
				{
				saveProfile(profile,owner);
				_profiles.remove(uid);
				_noSaveAttrs.remove(uid);
				}
			}

		catch(Exception e)
			{
			throw new CollaborationException(e.toString());
			}
		}


	/**
	 * Without a recorded key set every property is written; with one, directory attribute keys are
	 * skipped, so only settings-side values go back through the true-flag save.
	 */
	protected void saveProfile(iIMProfile profile, iIMUser u) 
		throws CollaborationException
		{
		Properties props = (Properties) profile.getProperties();
		Set nosave = (Set)_noSaveAttrs.get(((iIMPrincipal)u).getUID());
		Properties pclean;
		if(nosave != null)
			{	
			pclean = new Properties();
			Iterator i = props.entrySet().iterator();
			while(i.hasNext())
				{
				Map.Entry e = (Map.Entry)i.next();
				String temp = (String)e.getKey();
				if(nosave.contains(temp))
					continue;
				pclean.put(temp,e.getValue());
				}
			}
		else
			pclean = props;

		try
			{
			connectionFactory.saveUserSettings(u,pclean,true);
			}
		catch(Exception ex)
			{
			throw new CollaborationException(ex.toString());
			}
		}

	public void removeProfile() 
		throws CollaborationException
		{
		// Clears the current user's profile, passing a null user to the settings calls.
		removeProfile(_personalProfile,null);
		}


	/**
	 * A null owner clears the current user's profile; a user without a cached profile is a no-op.
	 */
	public void removeProfile(iIMUser owner) 
		throws CollaborationException
		{
		if(owner == null)
			{
			removeProfile();
			return;
			}

		try
			{
			String uid = ((iIMPrincipal)owner).getUID();
			iIMProfile profile = (iIMProfile)_profiles.get(uid);
			if(profile != null)
				{
				removeProfile(profile,owner);
				_profiles.remove(uid);
				}
			}

		catch(Exception e)
			{
			throw new CollaborationException(e.toString());
			}
		}

	protected void removeProfile(iIMProfile profile,iIMUser u)
		throws CollaborationException
		{
		// The profile's own property object is cleared in place; the stored settings are then
		// replaced (flag false) by their contact list keys alone, so the folders stay.
		Properties p = (Properties)profile.getProperties();
		p.clear();
		try
			{
			Properties keep = new Properties();
			Iterator i = connectionFactory.getUserSettings(u).entrySet().iterator();
			while(i.hasNext())
				{
				Map.Entry e = (Map.Entry)i.next();
				String temp = (String)e.getKey();
				if(temp.startsWith(ID_CUST_GROUP) || temp.startsWith(ID_CUST_USER) ||
					temp.startsWith(ID_CUST_USER_COUNT))
					keep.put(temp,e.getValue());
				}
			connectionFactory.saveUserSettings(u,keep,false);
			}
		catch(Exception e)
			{
			throw new CollaborationException(e.toString());
			}
		}	

    /**
     * Adding rules is not supported; only the single default rule exists.
     *
     * @param rule The rule to add
     * @exception CollaborationException always
     */
    public void addAccessRule( PresenceAccessRule rule) throws CollaborationException
    {
       throw new CollaborationException("Only one rule is supported");
    }

    /**
     * The function to call to get a list of access rule
     *
     * @param presentity The presentity (unused)
     * @return collection containing the access rules
     */
    public Collection getAccessRules( String presentity) throws CollaborationException
    {
       // Built on the first call only; when the server returns no list, a fresh one with default
       // true is used, and the result is wrapped as the single rule of the list.
       if(_acl == null)
       {
          _acl = new ArrayList();
          _bacl = (BooleanAccessControlList) connectionFactory.getUserACL( connectionFactory.getServerName(),connectionFactory.getCurrentUser());
				if(_bacl == null)
					{
					_bacl = new BooleanAccessControlList();
					// create a default rule
					_bacl.setDefault(true);
					}
          PresenceAccessRule par = new iIMPresenceAccessRule(this,_bacl);
          _acl.add(par);
       }

       return _acl;
    }

    /**
     * Saves the access rule list
     *
     * @exception CollaborationException Description of the Exception
     */
    public void saveAccessRules() throws CollaborationException
    {
	   ((iIMPresenceAccessRule)_acl.get(0)).save();
    }

	/**
	 * Factory method for CollaborationPrincipal instances.
	 */
	public CollaborationPrincipal createPrincipal(String uid) throws CollaborationException 
		{
		// The UID gets the server domain when it lacks one; an unknown user throws instead of
		// returning null.
		iIMPrincipal p = getNetPrincipal(uid);
		if(p==null)
			throw new CollaborationException("Principal " + uid + " not found");

		return new iIMCollaborationPrincipal(p);
		}

	protected iIMPrincipal getNetPrincipal(String uid) throws CollaborationException
		{
		// Appends the server's domain when the UID has none before asking the server.
		return (iIMPrincipal) connectionFactory.getiIMUserFromUID(StringUtility.appendDomainToAddress(uid, connectionFactory.getServerName()));
		}	

	public CollaborationPrincipal getPrincipal() throws CollaborationException
	{
		return new iIMCollaborationPrincipal(connectionFactory.getCurrentUser());
	}

	/**
	 * Update notices are ignored.
	 */
	public void updateAvailable(ConnectionEvent e){}
	/**
	 * A lost connection removes the session from the factory and reports the error to the session
	 * listener if one is set; the connection factory is not closed here.
	 */
	public void connectionLost(ConnectionEvent e)
		{
		iIMSessionFactory.debug("Connection lost: " + e.toString());

		_fac.removeSession(this);
		if(_sessionListener != null)
			_sessionListener.onError(new CollaborationException(e.toString()));
			
		}


	public CollaborationPrincipal[] searchPrincipals(int searchType, String pattern) throws CollaborationException
	{
		// Type 0 searches by id with the pattern as given, 1 wraps it as "*bob*", 2 gives "bob*",
		// 3 gives "*bob"; other types use the pattern unchanged. No hits give null, not an empty
		// array.
		String wildcard = pattern;
		boolean byid=false;

		switch(searchType)
		{
			case 0:
				byid = true;
				break;

			case 1:
				wildcard = "*" + pattern + "*";
				break;

			case 2:
				wildcard = pattern + "*";
				break;

			case 3:
				wildcard = "*" + pattern;
				break;
		}

		UserSearchReply r = connectionFactory.searchForiIMUsers("",wildcard,byid);	
		iIMPrincipal[] p = r.getPrincipals();
		if(p == null || p.length == 0)
			return null;

		iIMCollaborationPrincipal[] result = new iIMCollaborationPrincipal[p.length];
		for(int i=0;i<p.length;i++)
			result[i] = new iIMCollaborationPrincipal(p[i]);
		return result;
	}
	
	/**
	 * Same wildcard rules as searchPrincipals without the by-id case: "bob" with type 2 becomes
	 * "bob*".
	 */
	private String getFilter(String pattern, int searchType)
		{
		String filter = pattern;
		switch(searchType)
			{
			case 1:
				filter = "*" + pattern + "*";
				break;

			case 2:
				filter = pattern + "*";
				break;

			case 3:
				filter = "*" + pattern;
				break;
			}
		
		return filter;
		}

	public PersonalStoreEntry[] search(int searchType, String pattern,String entryType) throws CollaborationException 
	{
		// Only conference searches return entries, one per matching room in any domain; every
		// other entry type returns null.
		if(entryType.equals("conference"))
			{
			// wildcard search for rooms matching the input pattern
			String filter = getFilter(pattern,searchType);

			com.meltatra.im.net.Room[] r = connectionFactory.searchRooms("*", filter);
			if(r == null)
				return null;
	
			iIMConference[] result = new iIMConference[r.length];
			for(int i=0;i<r.length;i++)
				{
				result[i] = new iIMConference(this,r[i]);
				}

			return result;
			}
		else if(entryType.equals("contact") ||
				entryType.equals("group"))
			{
			searchPrincipals(searchType,pattern);
			}

		return null;
	}

		/**
		 * Removes a subscription to a room.
		 */
		 public void removeRoomSubscription(Destination d) throws CollaborationException
		 {
			// Acts for the current user on the given room destination.
			connectionFactory.unsubscribe(d,connectionFactory.getCurrentUser());
		 }

			/**
			 * Subscribes the current user to the given room destination.
			 */
			public void addRoomSubscription(Destination d) throws CollaborationException
			 {
				connectionFactory.subscribe(d,connectionFactory.getCurrentUser());
			}
}
