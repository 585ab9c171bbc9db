/*
 * Implements one client session that serves presence, conference, news, notification and
 * personal-store requests over a ConnectionFactory, and accessService hands out this same object
 * for all five. The public constructor runs init to build the connection properties, connects,
 * then runs start, which logs in, opens the message-queue connections, registers this object for
 * user-status, message-status and connection events, and loads the user's own profile. Outgoing
 * messages register per-recipient status listeners that messageAdded and msgStatusChange later
 * find again by a "messageId;uid" key. The contact list lives in the user's settings as flat keyed
 * properties and is only parsed on first use, so anything that touches folders needs start to have
 * set _config first. Other users' folders, settings, user objects and profiles are cached by UID
 * until a save for that user evicts them.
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
import com.meltatra.im.net.MessageStatusEvent;
import com.meltatra.im.net.MsgStatusListener;
import com.meltatra.im.net.QueueMsg;
import com.meltatra.im.net.Room;
import com.meltatra.im.net.Topic;
import com.meltatra.im.net.UserEvent;
import com.meltatra.im.net.UserSearchReply;
import com.meltatra.im.net.UserStatus;
import com.meltatra.im.net.UserStatusListener;
import com.meltatra.im.net.iIMGroup;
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

import java.net.URL;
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
 * This class implements the presence, conference, news, notification
 * and personal store session services.
 */

public class iIMSession implements PresenceSession,ConferenceSession,NewsSession,NotificationSession,
			      UserStatusListener, MessageListener, MsgStatusListener,
			      PersonalStoreSession, ConnectionStatusListener
{
    /**
     * Holds the connection properties built by init; the ConnectionFactory is created from it, and
     * getUserId and getServiceUrl read their values back from it.
     */
    Properties _props;

    /**
     * Created by the public constructor before start runs; every server call in this class goes
     * through it, so it must be set before start.
     */
    protected ConnectionFactory connectionFactory;
    /**
     * The first configured queue, set only on a normal login (type 1); createMessage uses it as
     * the sender, so it stays null for other login types.
     */
    protected iIMQueue myDestination;
    /**
     * The first connection opened in start; messageAdded drops every event that does not come from
     * this connection.
     */
    protected Connection myConnection;

    /**
     * Maps a queue UID to the subscription that covers it; a list subscription is stored once
     * under each of its UIDs.
     */
    private Hashtable _subscriptions=new Hashtable();
    /**
     * messageAdded checks the runtime type of this listener each time to decide which incoming
     * messages it can deliver.
     */
    CollaborationSessionListener _sessionListener;
    iIMSessionFactory _fac;

    /**
     * The last status code sent for this user; it starts at 2, which the presence mapping treats
     * as CLOSED, and logout only sends a status update when it is not 2.
     */
    private int _status=2;

    /**
     * One entry per recipient of a tracked message, keyed by getMessageListenerKey; an entry goes
     * away on a reply or on a final status.
     */
    private Hashtable _messageStatusListeners=new Hashtable();
    /**
     * Maps the message id of each poll this session sent to its PollRecord; getPollHelper reads
     * and eventually drops it when poll replies arrive.
     */
    private Hashtable _pollRecords=new Hashtable();

    // contact list management
    private Hashtable _contactLists=new Hashtable(); // Collections of folders
    /**
     * Raw settings of other users keyed by UID; getFolders fills it together with _contactLists
     * and _userCache, and save clears all three.
     */
    private Hashtable _userSettings=new Hashtable(); //  Settings properties
    /**
     * The user objects for the UIDs in _contactLists; save(Properties, Collection, iIMUser) needs
     * them as owners when writing another user's folders.
     */
    private Hashtable _userCache=new Hashtable(); //  user Cache
    /**
     * Polls received by this user, keyed by message id; getPoll hands each one out once.
     */
    private Hashtable _polls=new Hashtable(); //  pending polls
    /**
     * Null until checkContactListLoaded parses the own contact list from _config.userSettings.
     */
    private Vector _personalFolders = null;
    /**
     * Result of the login in start; its queues, current user and userSettings feed the
     * connections, the own profile and the own contact list.
     */
    private Config _config;

    // Profile management
    private int _loginType;
    /**
     * Profiles of other users keyed by UID, loaded on first getProfile and evicted by saveProfile
     * or removeProfile for that user.
     */
    private Hashtable _profiles=new Hashtable(); // profile
    /**
     * For each UID, the key set of the user's attribute map at profile load; saveProfile leaves
     * these keys out so only settings get written back.
     */
    private Hashtable _noSaveAttrs=new Hashtable(); // No Save Attrs.
    private iIMProfile _personalProfile;

    // contact list property keys
    private static final String ID_CUST_GROUP = "custom.";
    /**
     * Key layout of the stored contact list, e.g. a folder "My Friends" with two entries becomes
     * custom.My_Friends=My Friends, cust.usr.num.My_Friends=2, custusr.My_Friends0 and
     * custusr.My_Friends1; spaces in the folder name become underscores in the keys.
     */
    private static final String ID_CUST_USER = "custusr.";
    private static final String ID_CUST_USER_COUNT = "cust.usr.num.";
    /**
     * Marks an entry value as a group id rather than a contact address, e.g. "g:" followed by the
     * group's entry id.
     */
    private static final String ID_CUST_LDAP_GROUP = "g:";

    // access rules management
    private ArrayList _acl;
    private boolean _grant;
    /**
     * The access list behind the single presence access rule, fetched or defaulted the first time
     * getAccessRules runs.
     */
    private BooleanAccessControlList _bacl;

    /**
     * Sets nothing up; the other constructor adds init, the ConnectionFactory and start, all of
     * which the rest of the class relies on.
     */
    public iIMSession() throws CollaborationException {
    }

    /**
     * Only stores values and builds _props; nothing is contacted here. The login type goes in as a
     * decimal string, so type 1 becomes "1".
     */
    void init(iIMSessionFactory fac,
	      String serviceUrl,
	      String loginName,
	      String password,
	      int loginType,
	      CollaborationSessionListener listener) {
	_fac=fac;
	_sessionListener=listener;
	_loginType = loginType;

	_props=new Properties();
	_props.put("net.nms",serviceUrl);
	_props.put("net.user",loginName);
	_props.put("net.password",password);
	_props.put("net.login",(new Integer(loginType)).toString());
    }

    /**
     * Lazily loads the Contact List.
     * This avoids loading the address book until requested.
     */
    void checkContactListLoaded() throws CollaborationException {
	// Parses the own contact list once, with a null owner meaning the current user; since it reads
	// _config, it only works after start.
	if (_personalFolders == null)
	  _personalFolders = loadContactList(_config.userSettings,null);
    }

    /**
     * Login returns the Config that all later contact-list, profile and queue work reads.
     */
    void start() throws CollaborationException {
	_config = connectionFactory.login();

	if (_config.queues != null) {
	    // only a normal login opens the message queues
	    if (_loginType == 1) {
		int i;
		// Every configured queue gets its own connection; the change listener is added before
		// start so messages arriving once the connection runs reach messageAdded.
		for (i=0; i<_config.queues.length; i++) {
		    Connection c = connectionFactory.
			createConnection(_config.queues[i]);
		    // Only the first connection is kept; events from the later ones are reported as a
		    // connection mismatch in messageAdded.
		    if (myConnection == null)
			myConnection = c;

		    c.addChangeListener(this);
		    c.start();
		}
		// Needs at least one configured queue, since index 0 is read without a length check.
		myDestination = _config.queues[0];
	    }
	}

	// These three registrations happen for every login type, even when no queue connection was
	// opened.
	connectionFactory.addUserStatusListener(this);
	connectionFactory.addMsgStatusListener(this);
	connectionFactory.addConnectionStatusListener(this);

	// The own profile merges the current user's attributes with the non-contact-list settings and
	// records the attribute keys so saveProfile can skip them.
	_personalProfile =
	    loadProfile(_config.me.getAttributes(), _config.userSettings,null);
    }

    public iIMSession(iIMSessionFactory fac,
	      String serviceUrl,
	      String loginName,
	      String password,
	      int loginType,
	      CollaborationSessionListener listener
	      ) throws CollaborationException {
	// The order matters: init must build _props before the factory is created from them, connect
	// must succeed before start can log in.
	init(fac,serviceUrl,loginName,password,loginType,listener);
	iIMSessionFactory.debug("connecting to "+serviceUrl);
	connectionFactory=new ConnectionFactory(_props);

	try {
	    connectionFactory.connect();
	} catch(Exception e) {
	    e.printStackTrace();
	    // Any failure to connect is printed and rethrown as a CollaborationException carrying the
	    // original exception's text, so no half-connected session is returned.
	    throw new CollaborationException(e.toString());
	}

	iIMSessionFactory.debug("Server Version: "+
	    connectionFactory.getServerVersionDisplayString());
	// start runs only after a successful connect, because it logs in through the same factory.
	start();
	iIMSessionFactory.debug("Authenticated to server "+
	    connectionFactory.getServerName() + " as " + loginName);
    }

    public void setSessionListener(CollaborationSessionListener listener) {
	// messageAdded reads the listener afresh for each message, so the replacement applies from the
	// next incoming message on.
	_sessionListener= listener;
    }

    /**
     * Retrieve a service
     * @param service the name of the service to retrieve
     * @return the service
     */
    public CollaborationSession accessService(String service)
	throws CollaborationException {
	// The five service names are matched exactly and case-sensitively; each returns this same
	// object, so they all share one connection and one set of caches. Any other name throws.
	if (service.equals("presence") || service.equals("news") ||
	    service.equals("conference") || service.equals("pstore") ||
	    service.equals("notification")) {
	    // This same service will be shared by all subscriptions
	    return this;
	}

	throw new CollaborationException("Service not implemented");
    }

    /**
     * Logout of the current sesssion.
     */
    public void logout(){
	// A status update is sent only when the session is not already at 2, and _status is set to 2
	// first, so a second logout skips the update but still removes the session and closes the
	// factory.
	if (_status != 2) {
	    _status = 2;
	    // Only a normal login reports the disconnect; a failure to report it is logged and does
	    // not stop the logout.
	    if (_loginType == 1) {
		try {
		    connectionFactory.setUserStatus(2,"disconnected");
		} catch(Exception e) {
		    iIMSessionFactory.debug("Failed to update status");
		}
	    }
	}

	// The session is removed from its factory before the connection closes.
	_fac.removeSession(this);
	connectionFactory.close();
    }

    /**
     * Get the value of a configuration property.
     * @param attribute
     * @return the value of the property
     */
    public String[] getValues(java.lang.String attribute)
	throws CollaborationException{
	// Returns null for every attribute.
	return null;
    }

    public void sendMessage(Message message, MessageStatusListener listener
			    ) throws CollaborationException {
	// The message must be an iIMMessage, since its net message is what gets converted and queued.
	com.meltatra.im.net.Message m=((iIMMessage)message).getNetMessage();
	// Poll and URL bodies are converted whether or not a listener is given. Status tracking
	// happens only with one.
	Destination[] rcpts = m.getTo();
	try {
	    // A poll body is parsed by PollHelper and rewritten: the question becomes the subject, the
	    // answers go in a Vector under BODY, and CUSTOM holds a single space when custom answers
	    // are allowed; the receiving side only checks whether CUSTOM is present.
	    if (message.getContentType().equals("application/x-iim-poll")) {
		// setup poll and save a PollHelper instance
		message.getParts();
		PollRecord pr=new PollRecord();
		pr.helper=new PollHelper((String)m.getBody());
		// The record's count starts at the number of recipients, one per expected poll reply.
		pr.refCount=rcpts.length;
		// Stored under the API message id; a poll reply finds it through its correlation id, so
		// the two must match.
		_pollRecords.put(message.getMessageId(),pr);
		Vector answers = new Vector();
		for(int i=0;i<pr.helper.countAnswers();i++) {
		    answers.addElement(pr.helper.getAnswer(i));
		}
		Hashtable ht = new Hashtable();
		m.setSubject(pr.helper.getQuestion());
		ht.put("BODY",answers);
		if ( pr.helper.isCustomAnswerAllowed() ) {
		    ht.put("CUSTOM"," ");
		}
		m.setBody(ht);
		m.setContentType("net/poll");
	    } else if (message.getContentType().equals("text/x-iim-url")){
		// A URL body is parsed into a URL object; a malformed address fails here and nothing is
		// sent.
		URL url=new URL((String)m.getBody());
		m.setBody(url);
		m.setContentType("net/url");
	    }
	} catch(Exception e) {
	    // Any failure during conversion becomes a CollaborationException before any listener is
	    // registered or the message is queued.
	    throw new CollaborationException(e.toString());
	}
	if (listener != null) {
	    // One entry per recipient, e.g. message "m1" to two users gives keys "m1;" plus each
	    // user's UID, so receipts and replies are matched per recipient.
	    for(int i=0;i<rcpts.length;i++) {
		String key=getMessageListenerKey(message.getMessageId(),
						 rcpts[i]);

		_messageStatusListeners.put(key,listener);
		iIMSessionFactory.debug("Requesting message status from "+
					key);
	    }
	}
	// The message is queued only after its listeners are registered, so a status event that
	// arrives right away finds its listener.
	connectionFactory.addMsg(m);
    }

    protected PollHelper getPollHelper(String msgId) {
	// Each call counts one reply down and returns the helper; the record goes once a call finds
	// the count already below 1, e.g. with two recipients calls one and two bring it to 1 and 0
	// and the third call removes it.
	PollRecord pr=(PollRecord)_pollRecords.get(msgId);
	if (pr != null) {
	    if (pr.refCount-- <1) {
		_pollRecords.remove(msgId);
	    }
	    return pr.helper;
	}

	return null;
    }

    protected Poll getPoll(String msgId) {
	// A received poll is handed out once: the entry is removed on the first call and a later call
	// for the same id returns null.
	Poll ph =(Poll)_polls.get(msgId);
	if (ph != null) {
	    _polls.remove(msgId);
	}
	return ph;
    }

    public NewsChannel newNewsChannel(String destination,
				      NewsChannelListener listener,
				      int defaultAccess)
	throws CollaborationException{

	// Creates a new channel on the given destination with the default access level for its
	// members.
	return new iIMNewsChannel(this,destination,
		listener,defaultAccess);
    }

    public Message createMessage(String destination)
	throws CollaborationException{
	// The recipient address is split into name and domain by createQueue; the sender is
	// myDestination, which is null unless a normal login opened the queues.
	iIMQueue q=createQueue(destination);
	return new iIMMessage(this,q,myDestination);
    }

    public Message createMessage()
	throws CollaborationException{
	// Creates a message with only the sender queue set.
	return new iIMMessage(this,myDestination);
    }

    protected String getUserId() {
	// Reads back the login name that init stored.
	return (String)_props.get("net.user");
    }

    protected String getServiceUrl() {
	// Reads back the service URL that init stored.
	return (String)_props.get("net.nms");
    }

    public Conference setupConference(ConferenceListener listener,
				      int accessLevel)
	throws CollaborationException{
	// Creates a new, private conference with the given default access level.
	return new iIMConference(this,listener,accessLevel);
    }

    /**
     * Create a conference associated with the provided destination.
     * @param destination
     * @param listener
     * @param accessLevel The default access level for new members
     * @return a new conference
     */
    public Conference setupPublicConference(String destination,
					    ConferenceListener listener,
					    int accessLevel)
	throws CollaborationException{
	// Creates a conference bound to the named destination.
	return new iIMConference(this,destination,listener,accessLevel);
    }


    /**
     * Join an existing conference.
     * @param destination the conference to join
     * @param listener the callback
     * @return the joined conference
     */
    public synchronized Conference joinPublicConference(String destination,
							ConferenceListener listener
							)
	throws CollaborationException{
	// Delegates with a null note; like the three-argument form it holds this session's lock while
	// searching.
	return joinPublicConference(destination,listener,null);
    }

    /**
     * Join an existing conference.
     * @param destination the conference to join
     * @param listener the callback
     * @param note
     * @return the joined conference
     */
    public synchronized Conference joinPublicConference(String destination,
							ConferenceListener listener,
							String note)
	throws CollaborationException{

	// Searches rooms by name with a null first argument; only a null result is treated as not
	// found, and with matches the first room is joined.
	Room[] r=connectionFactory.searchRooms(null,destination);

	if (r==null)
	    throw new CollaborationException("Conference "+destination+
		" not found.");

	return new iIMConference(this,r[0],listener,note);
    }

    private Room findRoom(String destination)
	throws CollaborationException{
	// The destination is qualified with the server name by StringUtility, and only a search that
	// yields exactly one room counts as found; none or several gives null.
	String sUid = StringUtility.appendDomainToAddress(destination,
	    connectionFactory.getServerName());

	Room[] r=connectionFactory.searchRooms("*",sUid);

	if (r!=null && r.length==1)
	    return r[0];

	return null;
    }

    private Topic findTopic(String destination)
	throws CollaborationException{
	// Same lookup as findRoom but for topics: exactly one match is returned, anything else gives
	// null.
	String sUid = StringUtility.appendDomainToAddress(destination,
	    connectionFactory.getServerName());

	Topic[] t=connectionFactory.searchTopics("*",sUid);

	if (t!=null && t.length==1)
	    return t[0];

	return null;
    }

    public synchronized NewsChannel getNewsChannel(String destination,
				      NewsChannelListener listener)
	throws CollaborationException{

	// Returns null unless findTopic found exactly one topic.
	Topic t=findTopic(destination);
	if (t!=null)
	    return new iIMNewsChannel(this,t,listener);

	return null;
    }

    /**
     * Subscribe for presence information for a presentity
     * @param presentity
     * @param listener
     */
    public PresenceSubscription subscribe(String presentity,
				       PresenceInfoListener listener)
	throws CollaborationException{
	// Delegates with a null expiry date.
	return subscribe(presentity,listener,null);
    }

    /**
     * Subscribe for presence information for a list of presentities
     * @param presentity
     * @param listener
     */
    public PresenceSubscription subscribe(String[] presentity,
				       PresenceInfoListener listener)
	throws CollaborationException{
	// Delegates with a null expiry date.
	return subscribe(presentity,listener,null);
    }

    /**
     * Subscribe for presence information for a presentity
     * @param presentity
     * @param listener
     * @param expires
     */
    public PresenceSubscription subscribe(String presentity,
					   PresenceInfoListener listener,
					   Date expires)
	throws CollaborationException{
	// The listener gets the current presence before the subscription is returned, and the status
	// is cached in the subscription so fetch can answer without a server call.
	iIMPresenceSubscription subs=new iIMPresenceSubscription(this,listener);
	iIMQueue q=createQueue(presentity);
	try {
	    UserStatus s=connectionFactory.getUserStatus(q,true);
	    listener.onPresenceInfo(encodePresenceInfo(presentity,s));
	    subs.setStatus(q,s);
	    _subscriptions.put(q.getUID(),subs);
	    return subs;
	} catch(Exception e) {
	    // A server failure or an unencodable status, such as -1 or 5, drops the entry and rethrows
	    // as CollaborationException.
	    subs=null;
	    _subscriptions.remove(q.getUID());
	    throw new CollaborationException(e.toString());
	}
    }

    /**
     * Subscribe for presence information for a list of presentities
     * @param presentity
     * @param listener
     * @param expires
     */
    public PresenceSubscription subscribe(String[] presentity,
					   PresenceInfoListener listener,
					   Date expires)
	throws CollaborationException{
	// One subscription object covers every presentity in the list; the queues are built first so
	// the status array from one server call lines up with them index by index.
	iIMPresenceSubscription subs=new iIMPresenceSubscription(this,listener);
	iIMQueue[] q=new iIMQueue[presentity.length];
	for(int i=0;i<presentity.length;i++)
	    q[i]=createQueue(presentity[i]);

	try {
	    UserStatus[] s=connectionFactory.getUserStatus(q,true);
	    subs.setStatus(q,s);
	    // Each UID maps to the same subscription, and the listener hears once per presentity in
	    // input order.
	    for(int i=0;i<s.length;i++) {
		_subscriptions.put(q[i].getUID(),subs);
		listener.onPresenceInfo(encodePresenceInfo(presentity[i],s[i]));
	    }

	    return subs;
	} catch(Exception e) {
	    subs=null;
	    // On failure every UID of the list is removed, including ones that were put before the
	    // failure.
	    for(int i=0;i<presentity.length;i++) _subscriptions.remove(q[i].getUID());
	    throw new CollaborationException(e.toString());
	}
    }

    public void unsubscribe(String[] presentity)
	throws CollaborationException{
	// Each address is turned into a queue to get the UID used as key; addresses without a
	// subscription are skipped.
	iIMQueue[] q=new iIMQueue[presentity.length];

	for(int i=0;i<presentity.length;i++) {
	    q[i]=createQueue(presentity[i]);
	    iIMPresenceSubscription subs=(iIMPresenceSubscription) _subscriptions.get(q[i].getUID());
	    if (subs!=null) {
		_subscriptions.remove(q[i].getUID());
		// close runs once for each UID found, so a list subscription is closed once per member
		// that is unsubscribed here.
		subs.close();
	    }
	}
    }

    /**
     * cancel a subscription
     * @param presentity
     */
    public void unsubscribe(String presentity)
	throws CollaborationException {
	// The entry is removed whether or not a subscription was found; close runs only when one was.
	iIMQueue q=createQueue(presentity);
	iIMPresenceSubscription subs=(iIMPresenceSubscription) _subscriptions.get(q.getUID());
	if (subs!=null) {
	    subs.close();
	}
	_subscriptions.remove(q.getUID());
    }

    /**
     * Decode presence information
     * @param presenceInfo
     * @return a UserStatus object
     */
    protected static UserStatus decodePresenceInfo(String presenceInfo)
	throws CollaborationException {
	// The presence text is parsed by PresenceHelper and only its first tuple is used, so at least
	// one tuple is required; a parse failure becomes a CollaborationException.
	PresenceHelper ph;
	try {
	    ph=new PresenceHelper(presenceInfo);
	} catch(Exception e) {
	    throw new CollaborationException(e.toString());
	}
	PresenceTuple pt=(PresenceTuple)ph.getTuples().iterator().next();
	// IDLE and BUSY both map to code 4, and encodePresenceInfo turns 4 back into IDLE; any other
	// name than the six listed throws.
	int intStatus;
	// presence status name -> net user status code
	if (pt.getStatus().equals("OPEN"))
	    intStatus=1;
	else if (pt.getStatus().equals("CLOSED"))
	    intStatus=2;
	else if (pt.getStatus().equals("AWAY"))
	    intStatus=3;
	else if (pt.getStatus().equals("IDLE"))
	    intStatus=4;
	else if (pt.getStatus().equals("BUSY"))
	    intStatus=4;
	else if (pt.getStatus().equals("FORWARDED"))
	    intStatus=6;
	else
	    throw new CollaborationException("Unsupported Presence status: "+
					     pt.getStatus());

	// The tuple's note becomes the status reason.
	return new UserStatus(intStatus,pt.getNote(),-1);
    }

    protected static String encodePresenceInfo(String destination,UserStatus status)
	throws CollaborationException {
	// Builds a one-tuple presence document for the destination, with the status reason as note,
	// e.g. code 3 with reason "lunch" gives an AWAY tuple with note "lunch".
	Presence p=new Presence(destination);
	PresenceTuple tuple=new PresenceTuple(destination);

	tuple.addNote(status.getReason());
	// net user status code -> presence status name
	switch(status.getStatus()) {
	// Code -1 means the status could not be read and is reported as an error; code 5 and any other
	// unlisted code are rejected.
	case -1:
	    throw new CollaborationException("An error occurred while retrieving presence status");
	case 1:
	    tuple.setStatus("OPEN");
	    break;
	case 2:
	    tuple.setStatus("CLOSED");
	    break;
	case 3:
	    tuple.setStatus("AWAY");
	    break;
	case 4:
	    tuple.setStatus("IDLE");
	    break;
	case 6:
	    tuple.setStatus("FORWARDED");
	    break;
	default:
	    throw new CollaborationException("Unsupported Status value: "+status.getStatus());
	}
	p.addTuple(tuple);
	return p.toString();
    }

    /**
     * Publish presence information for a presentity
     * @param presenceInfo
     */
    public void publish(String presenceInfo) throws CollaborationException {

	// only a normal login publishes its status
	if (_loginType != 1){
	    // Any login type other than 1 returns without contacting the server or touching _status.
	    return;
	}

	// _status is updated only after the server accepted the new status, so a failed call leaves it
	// at its old value.
	UserStatus s=decodePresenceInfo(presenceInfo);
	connectionFactory.setUserStatus(s.getStatus(),s.getReason());
	_status = s.getStatus();
    }

    /**
     * Fetch presence information for a presentity
     * @param presentity
     * @param listener
     */
    public void fetch(String presentity,
		       PresenceInfoListener listener)
	throws CollaborationException{
	// A subscribed presentity is answered from the subscription's cached status; otherwise the
	// server is asked directly.
	iIMQueue q=createQueue(presentity);
	UserStatus s;

	iIMPresenceSubscription subs=(iIMPresenceSubscription) _subscriptions.get(q.getUID());
	if (subs!=null) {
	    s=subs.getStatus(q);
	} else {
	    s=connectionFactory.getUserStatus(q,false);
	}

	listener.onPresenceInfo(encodePresenceInfo(presentity,s));
    }

    /**
     * Fetch presence information for a presentity
     * @param presentity
     * @return presenceinfo
     */
    public String fetch(String presentity)
	throws CollaborationException {
	// Same lookup as the listener form, returning the encoded presence instead of calling back.
	iIMQueue q=createQueue(presentity);
	UserStatus s;

	iIMPresenceSubscription subs=(iIMPresenceSubscription) _subscriptions.get(q.getUID());
	if (subs!=null) {
	    s=subs.getStatus(q);
	} else {
	    s=connectionFactory.getUserStatus(q,false);
	}

	return encodePresenceInfo(presentity,s);
    }

    /**
     * Fetch presence information for a list of presentities
     * @param presentity
     * @param listener the PresenceInfoListener that will be notified once per
     *    presentity when presentity information can be retrieved.
     */
    public void fetch(String[] presentity,
		       PresenceInfoListener listener)
	throws CollaborationException {

	// Subscribed presentities are reported first, in input order, from their cached status; the
	// rest are collected and fetched in a single server call.
	ArrayList list=new ArrayList();

	for(int i=0;i<presentity.length;i++) {
	    iIMQueue q=createQueue(presentity[i]);

	    iIMPresenceSubscription subs=(iIMPresenceSubscription) _subscriptions.get(q.getUID());
	    if (subs!=null) {
		UserStatus s=subs.getStatus(q);
		listener.onPresenceInfo(encodePresenceInfo(presentity[i],s));
	    } else {
		list.add(q);
	    }
	}

	// fetch the ones that are left
	iIMQueue[] qarray=new iIMQueue[list.size()];
	// Copies the remaining queues into an array in the order they were collected.
	int ix=0;
	for(Iterator i=list.iterator();i.hasNext();)
	    qarray[ix++]=(iIMQueue)i.next();

	try {
	    // The server is called even when every presentity was subscribed, with a zero-length
	    // array. These callbacks name the queue UID rather than the address passed in.
	    UserStatus[] s=connectionFactory.getUserStatus(qarray,false);
	    for(int i=0;i<qarray.length;i++) {
		listener.onPresenceInfo(encodePresenceInfo(qarray[i].getUID(),s[i]));
	    }
	} catch(Exception e) {
	    throw new CollaborationException(e.toString());
	}
    }

    /**
     * Create a queue for an address, using the server's domain
     * when the address has none.
     */
    protected iIMQueue createQueue(String address) {
	// Splits the address at the first '@'; n<=0 covers both no '@' (-1) and a leading '@' (0),
	// where the whole string is the name and the server name is the domain. "name@dom" gives name
	// and dom.
	String name;
	String domain;

	int n=address.indexOf('@');
	if (n<=0) {
	    name=address;
	    domain=connectionFactory.getServerName();
	}
	else {
	    name=address.substring(0,n);
	    domain=address.substring(n+1);
	}

	return new iIMQueue(name,domain);
    }

    /**
     * Fetch presence information for a list of presentities
     * @param presentity
     * @return an array of strings representing the presentities' presence
     *    information, in the same order as received per the "presentities"
     *    parameter
     */
    public String[] fetch(String[] presentity)
	throws CollaborationException {

	// Results keep the input order; subscribed presentities are filled at once and the others left
	// null for the server reply.
	String[] result=new String[presentity.length];

	ArrayList list=new ArrayList();

	for(int i=0;i<presentity.length;i++) {
	    iIMQueue q=createQueue(presentity[i]);

	    iIMPresenceSubscription subs=(iIMPresenceSubscription) _subscriptions.get(q.getUID());
	    if (subs!=null) {
		UserStatus s=subs.getStatus(q);
		result[i]=encodePresenceInfo(presentity[i],s);
	    } else {
		// A null slot marks a presentity still waiting for the server's answer.
		result[i]=null;
		list.add(q);
	    }
	}

	// fetch the ones that are left
	iIMQueue[] qarray=new iIMQueue[list.size()];
	int ix=0;
	for(Iterator i=list.iterator();i.hasNext();)
	    qarray[ix++]=(iIMQueue)i.next();

	// Relies on the returned statuses being in the same order as qarray.
	UserStatus[] s=connectionFactory.getUserStatus(qarray,false);

	// fill the slots left empty, in order
	int j=0;
	// Fills the null slots left to right, e.g. for [a,b,c] with only b subscribed, s[0] fills slot
	// 0, slot 1 is skipped, and s[1] fills slot 2.
	for(int i=0;i<qarray.length;i++) {
		while (result[j] != null)
		    j++;
	    result[j]= encodePresenceInfo(presentity[j],s[i]);
	    j++;
	}

	return result;
    }

    /**
     * List all the (public) news channels announced in the system
     * @return A collection of NewsChannel
     */
    public synchronized Collection listNewsChannels(String domain)
	throws CollaborationException{
	// The debug line shows the server name, while the query uses the domain argument.
	iIMSessionFactory.debug("Looking for bulletin boards in "+
				connectionFactory.getServerName());

	// An empty list is returned when the server has no topics; each topic is wrapped in a new
	// channel object.
	Topic[] topics = connectionFactory.getTopics(domain);
	ArrayList list=new ArrayList();
	if (topics != null) {
	    for(int i=0;i<topics.length;i++) {
		iIMSessionFactory.debug("Found news channel: "+
					topics[i].getName());
		list.add(new iIMNewsChannel(this,topics[i]));
	    }
	    return list;
	} else {
	    return list;
	}
    }

    /**
     * List all the (public) conference channels announced in the system
     * @return A collection of Conference objects
     */
    public synchronized Collection listPublicConferences(String domain)
	throws CollaborationException{

	iIMSessionFactory.debug("Looking for public conferences in "+
				connectionFactory.getServerName());

	// All rooms of the domain are listed with "*" as pattern; an empty list comes back when there
	// are none.
	Room[] rooms = connectionFactory.searchRooms(domain,"*");
	ArrayList list=new ArrayList();

	if (rooms != null) {
	    for(int i=0;i<rooms.length;i++) {
		iIMSessionFactory.debug("Found conference: "+
					rooms[i].getName());
		list.add(new iIMConference(this,rooms[i]));
	    }

	    return list;
	} else {
	    return list;
	}
    }

    public synchronized Conference getPublicConference(String destination)
	throws CollaborationException{

	// Returns null unless findRoom found exactly one room.
	Conference c=null;
	StringUtility.getDomainFromAddress(destination,
	    connectionFactory.getServerName());

	Room r=findRoom(destination);

	if (r!=null)
	    c=new iIMConference(this,r);

	return c;
    }

    public void userStatusChange(UserEvent e) {
	// Only UIDs with a subscription are handled; listeners are fired before the cached status is
	// updated.
	iIMPresenceSubscription subs=(iIMPresenceSubscription) _subscriptions.get(e.getUID());
	try {
	    if (subs!=null) {
		subs.fire(encodePresenceInfo(e.getUID(),e.getStatus()));
		subs.setStatus(e.getUID(),e.getStatus());
	    }
	} catch(CollaborationException x) {
	    x.printStackTrace();
	}
    }

    public void messageAdded(MessageEvent e) {
	iIMSessionFactory.debug("message received");

	// Only events from the first queue connection are handled; the rest are logged as a mismatch.
	if (e.getConnection().equals(myConnection)) {
	    QueueMsg m=(QueueMsg)e.getMsg();

	    iIMSessionFactory.debug("message received for me: "+
				    connectionFactory.getCurrentUser().
				    getUID() + " from " + m.getFrom().getUID());

	    String ct=m.getContentType();

	    try {
	    // An invite body is an Object array holding the invitation text at index 0 and the Room at
	    // index 1.
	    if (ct.equals("net/invite")) {
		iIMSessionFactory.debug("invite received");
		Object[] a=(Object[])(m.getBody());
		iIMSessionFactory.debug(a.length +" objects in body");
		String invitation = (String)(a[0]);
		Room room = (Room)(a[1]);
		iIMSessionFactory.debug("invitation to join "+room.
					toString()+" : "+invitation);
		iIMConference c=new iIMConference(this,room);

		if (_sessionListener instanceof ConferenceSessionListener) {

		    // create a message object to carry the invite session information
		    iIMMessage message=new iIMMessage(this,m);
		    message.setContent(invitation);

		    // notify user on a separate thread: give him an iIMConference object
		    InviteNotifier inv=new InviteNotifier(c,message,
			(ConferenceSessionListener)_sessionListener);

		    // The listener is called from a runnable queued on the factory, not on this event
		    // thread.
		    _fac.addRunnable(inv);
		} else {
		    iIMSessionFactory.debug("Not a Conference Session - cannot process invites");
		}
	    } else if (ct.equals("net/html") ||
		       ct.equals("net/htmlex") ||
		       ct.equals("net/text") ||
		       ct.equals("net/url")||
		       ct.equals("net/urlex")) {
		// notify user
		if (_sessionListener instanceof NotificationSessionListener) {
		    // Plain text, HTML and URL messages reach only a NotificationSessionListener; with any
		    // other listener type they are dropped silently.
		    Message message=new iIMMessage(this,m);
		    NewMessageNotifier nmn=new NewMessageNotifier(message,
			    (NotificationSessionListener)_sessionListener);
		    _fac.addRunnable(nmn);
		}
	    } else if (ct.equals("net/reply")) {
		// reply message
		String key = getMessageListenerKey(m.getCorrelationMsgId(),
						   m.getFrom());
		// The key is rebuilt from the correlation id and the sender, matching what sendMessage
		// stored per recipient; the first reply removes it, so later status events from that
		// recipient find no listener.
		MessageStatusListener msl=(MessageStatusListener)_messageStatusListeners.get(key);
		if (msl != null) {
		    Message message=new iIMMessage(this,m);
		    msl.onReply(message);
		    _messageStatusListeners.remove(key);
		    iIMSessionFactory.debug("Removed status listener: "+key);
		}
		else
		    iIMSessionFactory.debug(" !!! No listener corresponds to this reply");
	    } else if (ct.equals("net/pollreply")) {
		// notify user if he has a NotificationSessionListener
		if (_sessionListener instanceof NotificationSessionListener) {

		    // Poll replies reach only a session with a NotificationSessionListener, and the
		    // listener entry is removed whether or not the poll record was found.
		    String key = getMessageListenerKey(m.getCorrelationMsgId(),
						   m.getFrom());

		    MessageStatusListener msl =
			(MessageStatusListener)_messageStatusListeners.get(key);

		    if (msl != null) {
			PollHelper ph=
			    getPollHelper(m.getCorrelationMsgId());
			if (ph != null) {
			    // The poll helper turns the raw reply body into the response text that the
			    // listener receives as content.
			    String content = ph.createResponse((String)(m.getBody()));
			    Message message = new iIMMessage(this,m);
			    message.setContent(content);
			    msl.onReply(message);
			} else {
			    iIMSessionFactory.debug(" !!! No poll corresponds to this poll response");
			}
			_messageStatusListeners.remove(key);
			iIMSessionFactory.debug("Removed status listener: "+key);
		    } else {
			iIMSessionFactory.
			    debug(" !!! No listener corresponds to this reply: "+
				  getMessageListenerKey(m.getCorrelationMsgId(),m.getFrom()));
		    }
		}
	    } else if (ct.equals("net/poll")) {
		// notify user if he has a NotificationSessionListener
		if (_sessionListener instanceof NotificationSessionListener) {
		    // The poll is rebuilt from subject, the BODY answers and the CUSTOM marker, whose mere
		    // presence allows custom answers.
		    Message message=new iIMMessage(this,m);
		    Hashtable ht = (Hashtable)(m.getBody());
		    Vector answers = (Vector)(ht.get("BODY"));
		    boolean allowCustom = false;
		    if ( ht.get("CUSTOM") != null )
			allowCustom = true;

		    Poll helper=new Poll(m.getSubject(),answers,allowCustom);
		    message.setContent(helper.toString());

		    // Stored under the message id so getPoll can hand it out once.
		    _polls.put(m.getMsgid(),helper);

		    NewMessageNotifier nmn=new NewMessageNotifier(message,
			(NotificationSessionListener)_sessionListener);
		    _fac.addRunnable(nmn);
		}
	    } else {
		// Unknown content types are only logged.
		iIMSessionFactory.debug("Unrecognized content type: "+
					m.getContentType());
	    }
	    } catch(CollaborationException x) {
		// Only CollaborationException is caught here; other runtime exceptions, such as a failed
		// cast of the body, leave this method.
		x.printStackTrace();
	    }
	} else
	    iIMSessionFactory.debug("Connection mismatch");
    }

    public void messageDeleted(MessageEvent e) {
	// Does nothing beyond a debug line.
	iIMSessionFactory.debug("GROS CACA");

    }

    // API access level -> room membership level
    protected static int getNetAccessLevel(int accessLevel) throws CollaborationException {
	// API levels 2 and 14 both map to 2, so getConference(getNetAccessLevel(14)) gives 2; any
	// level not listed throws.
	switch(accessLevel) {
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
	    throw new CollaborationException("Invalid access level "+accessLevel);
	}
    }

    // room membership level -> API access level
    protected static int getConference(int netAccessLevel) throws CollaborationException {
	// Inverse of getNetAccessLevel for net levels 1, 2, 6 and 14; any other value throws.
	switch (netAccessLevel) {
	case 1:
	    return 1;
	case 2:
	    return 2;
	case 6:
	    return 4;
	case 14:
	    return 30;
	default:
	    throw new CollaborationException("Invalid net access level "+netAccessLevel);
	}
    }

    // net message status -> API message status
    private int getApiStatus(int netStatus) throws CollaborationException {
	// Net statuses -2 and -1 both map to API status 2; the other six codes map one to one, and
	// anything else throws.
	switch(netStatus) {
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
	    throw new CollaborationException("Unsupported Net Message status: "+netStatus);
	}
    }

    // API message status -> net message status
    private int getNetStatus(int status) throws CollaborationException {
	// Inverse of getApiStatus; API status 2 maps back to -1, never to -2.
	switch(status) {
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
	    throw new CollaborationException("Unsupported Message status: "+status);
	}
    }

    private String getMessageListenerKey(String messageId, Destination d) {
	// For message "m1" and a destination whose UID is u, the key is "m1;u"; sendMessage and
	// messageAdded build it the same way.
	return messageId+";"+d.getUID();
    }

    /**
     * An untranslatable net status is printed and reported as 2; the listener is dropped when it
     * returns false or the status is 2, 6 or 3, and otherwise stays for later receipts.
     */
    public void msgStatusChange(MessageStatusEvent e) {
	String key = getMessageListenerKey(e.getMsgid(),e.getDestination());
	MessageStatusListener l=(MessageStatusListener)_messageStatusListeners.get(key);
	if (l != null) {
	    int status=2;
	    try {
		status=getApiStatus(e.getStatus());
	    } catch(CollaborationException x) {
		// could not translate: report error
		x.printStackTrace();
	    }
	    boolean more = l.onReceipt(e.getDestination().getUID(),status);
	    // stop listening on final error statuses
	    if ( !more ||
		 status == 2 ||
		 status == 6 ||
		 status == 3) {
		_messageStatusListeners.remove(key);
		iIMSessionFactory.debug("Removed status listener: "+key);
	    }
	}
    }

    private Vector loadContactList(Properties p, iIMUser owner)
      throws CollaborationException {
	// Returns a new Vector of folders; contacts and groups are collected across all folders so the
	// server can be queried once for each kind.
	Vector folders = new Vector(10);
	ArrayList contactList = new ArrayList(10);
	ArrayList uidList = new ArrayList(10);
	ArrayList gidList = new ArrayList(10);
	// Null settings give an empty folder list with no server calls.
	if (p == null) return folders;
	Enumeration e = p.keys();
	while (e.hasMoreElements()) {
	    String temp = (String)(e.nextElement());
	    // Any key starting with "custom." names a folder; its value is the display name.
	    if (temp.startsWith(ID_CUST_GROUP)) { // has a custom.
		String grp = p.getProperty(temp);   // group name
		iIMContactList folder = new iIMContactList(this, grp, owner);
		// A folder already in the list per contains is skipped together with its entries.
		if (!folders.contains(folder)) {            // and not loaded
		    folders.addElement(folder);
		    String grpkey = grp.replace(' ','_');
		    String sCount = p.getProperty(ID_CUST_USER_COUNT+grpkey);
		    // Keys are removed from the passed Properties as they are read, so for the own list
		    // _config.userSettings loses its contact list keys.
		    p.remove(temp);
		    iIMSessionFactory.debug("Found folder : "+grp);
		    // A missing count leaves the folder empty; an unparsable count is printed and also
		    // leaves it empty.
		    if (sCount == null)  continue;
		    int num;
		    try {
			num = Integer.parseInt(sCount);
		    } catch(Exception x) {
			x.printStackTrace();
			continue;
		    }
		    iIMSessionFactory.debug("# contacts = "+num);
		    // Reads indices 0 to num-1; a missing index is skipped without stopping the loop.
		    for (int n = 0; n < num; n++) {
			String usrkey=ID_CUST_USER + grpkey + Integer.toString(n);
			String id = p.getProperty(usrkey);
			if (id != null) {
			    iIMSessionFactory.debug("Found user : "+id);
			    // A value with the "g:" prefix is a group, stored without the prefix; every other
			    // value is a contact address.
			    if (id.startsWith(ID_CUST_LDAP_GROUP)) {
				id = id.substring(ID_CUST_LDAP_GROUP.length());
				iIMContactGroup contact =
				    new iIMContactGroup(this,id);
				contact.addToFolder(folder);
				gidList.add(id);
				contactList.add(contact);
			    } else {
				iIMContact contact =
				    new iIMContact(this, id);
				contact.addToFolder(folder);
				uidList.add(id);
				contactList.add(contact);
			    }
			    p.remove (usrkey);
			}
		    }
		}
	    }
	}

	// Copies the collected ids into arrays in collection order, which is also the order of the
	// entry arrays built next.
	int n = uidList.size();
	int i = 0;
	String[] uidArray = new String[n];
	for (Iterator iter = uidList.iterator(); iter.hasNext();) {
	    String uid = (String)(iter.next());
	    uidArray[i++] = uid;
	}

	int m = gidList.size();
	int j = 0;
	String[] gidArray = new String[m];
	for (Iterator iter = gidList.iterator(); iter.hasNext();) {
	    String gid = (String)(iter.next());
	    gidArray[j++] = gid;
	}

	i = 0;
	j = 0;
	iIMContact[] contactArray = new iIMContact[n];
	iIMContactGroup[] contactGroupArray = new iIMContactGroup[m];
	// Splits the entries by type in the same order as uidList and gidList, so contactArray[k]
	// belongs to uidArray[k].
	for (Iterator iter = contactList.iterator(); iter.hasNext();) {
	    PersonalStoreEntry entry = (PersonalStoreEntry)(iter.next());
	    if (entry.getType() == "contact") {
		contactArray[i++] = (iIMContact) entry;
	    }
	    else {
		contactGroupArray[j++] = (iIMContactGroup) entry;
	    }
	}

	// loads all contacts in one call
	iIMUser[] users = connectionFactory.getiIMUsersFromUIDs(uidArray);
	// Relies on the server returning users in uidArray order; a null slot means the user was not
	// found and that contact is removed.
	for (j=0; j < users.length; j++) {
	    if (users[j] != null) {
		contactArray[j].setiIMUser(users[j]);
	    }
	    else {
		contactArray[j].remove();
	    }
	}

	// loads all contact groups in one call
        iIMGroup[] groups = connectionFactory.getiIMGroupsFromUIDs(gidArray);
	// Same as for contacts: groups must come back in gidArray order, and a missing group's entry
	// is removed.
	for (j=0; j < groups.length; j++) {
	    if (groups[j] != null) {
		contactGroupArray[j].setiIMGroup(groups[j]);
	    }
	    else {
		contactGroupArray[j].remove();
	    }
	}

	return folders;
    }

    public void save() throws CollaborationException {
	// save own contact list
	checkContactListLoaded();
	// The own folders are written over _config.userSettings, which saveProfile keeps current for
	// the own profile.
	save(_config.userSettings,_personalFolders,null);

	// save all the others
	for (Enumeration e = _contactLists.keys();e.hasMoreElements();) {
	    // Another user's folders are written only when its settings, user object and folders are
	    // all cached.
	    String uid = (String)e.nextElement();
	    Properties p = (Properties)_userSettings.get(uid);
	    iIMUser u = (iIMUser)_userCache.get(uid);
	    Collection folders = (Collection)_contactLists.get(uid);
	    if (u != null && folders != null && p != null) {
		iIMSessionFactory.debug("Saving for: "+uid+"/"+u.getUID());
		save(p, folders, u);
	    }
	}
	// Clearing the caches makes the next getFolders reload other users from the server; the own
	// folders stay loaded.
	_contactLists.clear();
	_userSettings.clear();
	_userCache.clear();
    }

    public void save(iIMUser owner) throws CollaborationException {
	// A null owner saves the own list and every cached user; otherwise only that user is saved and
	// evicted from the caches, and nothing happens if it was never loaded.
	if (owner == null) { // save own contact list
	    save();
	} else {
	    try {
		String uid = owner.getUID();
		Properties p = (Properties)_userSettings.get(uid);
		Collection folders = (Collection)_contactLists.get(uid);
		if (folders != null && p != null) {
		    save(p,folders,owner);
		    _contactLists.remove(uid);
		    _userSettings.remove(uid);
		    _userCache.remove(uid);
		}
	    } catch(Exception e) {
		throw new CollaborationException(e.toString());
	    }
	}
    }

    protected void save(Properties props, Collection folders,
			iIMUser user) throws CollaborationException {
	Properties p;
	// Works on a clone so the caller's Properties stay unchanged; null settings start from an
	// empty set.
	if (props != null) p = (Properties)props.clone();
	else	p = new Properties();
	Iterator iter = folders.iterator();
	while (iter.hasNext()) {
	    iIMContactList cl = (iIMContactList)iter.next();
	    Collection entries = cl.getEntries();
	    String grp = cl.getDisplayName();
	    String grpkey = grp.replace(' ','_');
	    // Writes the keys back in the layout loadContactList reads, e.g. a contact then a group in
	    // "My Friends" give custusr.My_Friends0 set to the contact's im address and
	    // custusr.My_Friends1 set to "g:" plus the group's entry id.
	    p.put(ID_CUST_GROUP + grpkey, grp);
	    p.put(ID_CUST_USER_COUNT + grpkey,
		  Integer.toString(entries.size()));
	    int index = 0;
	    Iterator i = entries.iterator();
	    while (i.hasNext()) {
		PersonalStoreEntry e = (PersonalStoreEntry)i.next();
		if (e.getType() == "contact") {
		    iIMContact c = (iIMContact) e;
		    p.put(ID_CUST_USER + grpkey + Integer.toString(index),
			  c.getAddress("im"));
		} else {
		    iIMContactGroup g = (iIMContactGroup) e;
		    p.put(ID_CUST_USER + grpkey + Integer.toString(index),
			  ID_CUST_LDAP_GROUP + g.getEntryId());
		}
		index++;
	    }
	}
	try {
	    // The folders are saved with flag false, unlike saveProfile which passes true; any failure
	    // becomes a CollaborationException.
	    connectionFactory.saveUserSettings(user,p,false);
	} catch(Exception e) {
	    throw new CollaborationException(e.toString());
	}
    }


    public Collection getEntries(String entryType) throws CollaborationException {
	// Only the "conference" type is listed: every room from getRooms("*"), or an empty list when
	// the server has none; every other type gives null.
	if (entryType.equals("conference")){
	    Room[] r=connectionFactory.getRooms("*");
	    LinkedList l=new LinkedList();

	    if (r==null) return l;

	    for(int i=0;i<r.length;i++)
		l.add(new iIMConference(this,r[i]));

	    return l;
	}

	// only conference entries are listed
	return null;
    }

    /**
     * Retrieve a PersonalStore Entry
     * @param entryType The type of entry to return
     * @param entryId The name of the entry
     * @return the entry, of type entryType if found.
     */
    public PersonalStoreEntry getEntry(String entryType, String entryId) throws CollaborationException {
	// Conferences are matched by fully qualified name among all rooms; every other type is looked
	// up in the own folders.
	if (entryType.equals("conference")){
	    Room[] r=connectionFactory.getRooms("*");
	    if (r==null) return null;
	    for(int i=0;i<r.length;i++)
		if (r[i].getFQName().equals(entryId)) {
		    return new iIMConference(this,r[i]);
		}
	    return null;
	}

	checkContactListLoaded();
	return getEntry(entryType,entryId,_personalFolders);
    }

    /**
     * Retrieve a PersonalStore Entry
     * @param entryType The type of entry to return
     * @param entryId The name of the entry
     * @return the entry, of type entryType if found.
     */
    public PersonalStoreEntry getEntry(CollaborationPrincipal principal,
	String entryType, String entryId) throws CollaborationException {
	// The principal must be an iIMCollaborationPrincipal wrapping an iIMUser, since getFolders
	// casts it.
	Collection folders = getFolders(principal, "book");
	if (folders != null)
	    return getEntry(entryType,entryId,folders);
	else
	    return null;
    }

    /**
     * Retrieve a PersonalStore Entry
     * @param entryType The type of entry to return
     * @param entryId The name of the entry
     * @return the entry, of type entryType if found.
     */
    public PersonalStoreEntry getEntry(String entryType, String entryId,
					Collection folders)
	throws CollaborationException {
	// Folders match by display name; contacts and groups are qualified with the server domain
	// first and looked up in each folder; the first match wins and an unknown type gives null.
	if (entryType.equals("abook") || entryType.equals("book")) {
	    Iterator iter = folders.iterator();
	    while (iter.hasNext()) {
		iIMContactList cl = (iIMContactList)iter.next();
		if (cl.getDisplayName().equals(entryId)) {
		    return cl;
		}
	    }
	} else if (entryType.equals("contact")) {
	    String uid=StringUtility.appendDomainToAddress(entryId,
		connectionFactory.getServerName());
	    Iterator iter = folders.iterator();
	    while (iter.hasNext()) {
		iIMContactList cl = (iIMContactList)iter.next();
		PersonalStoreEntry c = cl.getEntry(uid);
		if (c != null) return c;
	    }
	} else if (entryType.equals("group")) {
	    String gid=StringUtility.appendDomainToAddress(entryId,
		connectionFactory.getServerName());
	    Iterator iter = folders.iterator();
	    while (iter.hasNext()) {
		iIMContactList cl = (iIMContactList)iter.next();
		PersonalStoreEntry c = cl.getEntry(gid);
		if (c != null) return c;
	    }
	}

	return null;
    }
    /**
     * Get the collection of contact folders of the current user.
     */
    public Collection getFolders(String entryType) throws CollaborationException {
	// Returns the own folder Vector itself for any entryType, so changes made through it change
	// the list that save writes.
	checkContactListLoaded();
	return (Collection)_personalFolders;
    }

    /**
     * Get the collection of contact folders of a principal.
     */
    public Collection getFolders(CollaborationPrincipal p, String entryType)
	throws CollaborationException {
	// The principal is cast to reach its wrapped iIMUser.
	iIMUser u = (iIMUser)((iIMCollaborationPrincipal)p).getiIMPrincipal();
	return getFolders(u, entryType);
    }

    /**
     * Get the collection of contact folders of a user, loading and
     * caching them on first access.
     */
    public Collection getFolders(iIMUser u, String entryType)
	throws CollaborationException {
	// Loads the own list first, then caches this user's folders, settings and user object under
	// its UID; the current user's UID gets its own copy here, apart from _personalFolders.
	try {
	    checkContactListLoaded();
	    Collection folders = (Collection)_contactLists.get(u.getUID());
	    if (folders == null) {
		Properties settings = connectionFactory.getUserSettings(u);
		folders = loadContactList(settings,u);
		_contactLists.put(u.getUID(),folders);
		_userSettings.put(u.getUID(),settings);
		_userCache.put(u.getUID(),u);
	    }
	    return folders;
	} catch(Exception e) {
	    // Any failure, including a null user, is rethrown as CollaborationException.
	    throw new CollaborationException(e.toString());
	}
    }

    /**
     * Create an entry
     * @param entryType The type of entry to create
     * @param displayName The name to give to the entry
     * @return The entry, which might have to be saved to be persistent.
     */
    public PersonalStoreEntry createEntry(String entryType, String displayName)
	throws CollaborationException {
	// Creates the entry against the own folders with no owner.
	checkContactListLoaded();
	return createEntry(null, entryType, displayName, _personalFolders);
    }


    /**
     * Create an entry
     * @param entryType The type of entry to create
     * @param displayName The name to give to the entry
     * @return The entry, which might have to be saved to be persistent.
     */
    public PersonalStoreEntry createEntry(CollaborationPrincipal principal,
			    				String entryType, String displayName)
	throws CollaborationException{
	// The principal is cast to reach its user, whose folders receive any new folder.
	checkContactListLoaded();
	iIMUser u = (iIMUser)((iIMCollaborationPrincipal)principal).
				getiIMPrincipal();

	Collection folders = getFolders(principal, "book");
	if (folders == null)
	    folders = new Vector();

	return createEntry(u, entryType, displayName, folders);
    }

    private PersonalStoreEntry createEntry(iIMUser u, String entryType,
					String displayName, Collection folders)
	throws CollaborationException{
	checkContactListLoaded();
	// A new folder is added to the given collection at once but only persists after a save; an
	// existing folder with the same name throws.
	if (entryType.equals("book") || entryType.equals("abook")) {
	    PersonalStoreEntry entry =
		getEntry(entryType,displayName,folders);
	    if (entry != null)
		throw new CollaborationException("Folder name "+displayName+
		" already present!");
	    iIMContactList newcl = new iIMContactList(this, displayName, u);
	    folders.add(newcl);
	    return (PersonalStoreEntry)newcl;
	} else if (entryType.equals("contact")) {
	    // Contacts and groups are created without being put in any folder.
	    return new iIMContact(this,displayName);
	} else if (entryType.equals("group")) {
	    return new iIMContactGroup(this,displayName);
	}

	throw new CollaborationException("Unsupported entry type: "+entryType);
    }

    /**
     * A null user means the own folders; the list is removed and then saved, which for null saves
     * the own list and every cached user.
     */
    protected void removeContactList(iIMContactList cl, iIMUser u)
	throws CollaborationException {
	checkContactListLoaded();
	Collection folders;
	if (u != null) {
	    iIMSessionFactory.debug("removing contact list "+
		cl.getDisplayName()+" for "+u.getUID());
	    folders = getFolders(u, "book");
	} else {
	    iIMSessionFactory.debug("removing contact list "+cl.getDisplayName());
	    folders = _personalFolders;
	}
	if (folders != null)
	    folders.remove(cl);
	save(u);
    }

    private iIMProfile loadProfile(Map m, Properties p, iIMUser owner)
				throws CollaborationException {
	// Attributes go in first and settings are added after, so a setting with the same key
	// overwrites the attribute; contact list keys are left out.
	Properties prop = new Properties();
	iIMUser u = owner;
	if (u == null) {
	    u = connectionFactory.getCurrentUser();
	}
	// The attribute keys are recorded under the owner's UID, or the current user's when owner is
	// null, for saveProfile to skip.
	_noSaveAttrs.put(u.getUID(),m.keySet());
	prop.putAll(m);
	if (p != null) {
	    Iterator i = p.entrySet().iterator();
	    while (i.hasNext()) {
		Map.Entry e = (Map.Entry)i.next();
		String temp = (String)e.getKey();
		if (!temp.startsWith(ID_CUST_GROUP) &&   // does not have custom.
		    !temp.startsWith(ID_CUST_USER) &&    // does not have custusr.
		    !temp.startsWith(ID_CUST_USER_COUNT)) { // does not have cust.usr.num.
		    prop.put(temp,e.getValue());
		}
	    }
	}

	// The owner is passed as given, so the own profile carries a null owner.
	iIMProfile profile = new iIMProfile(this, "IM Profile",
					    prop, owner);
	return profile;
    }

    public PersonalProfile getProfile() throws CollaborationException {
	// Returns the profile loaded in start.
	return _personalProfile;
    }

    /**
     * Return the Profile of another principal on same server.
     */
    public PersonalProfile getProfile(CollaborationPrincipal principal)
				throws CollaborationException {
	// The principal is cast to reach its iIMUser.
	iIMUser u = (iIMUser)((iIMCollaborationPrincipal)
				principal).getiIMPrincipal();
	return getProfile(u);
    }

    private PersonalProfile getProfile(iIMUser u) throws CollaborationException{
	// Profiles are cached per UID; settings come from _userSettings only when getFolders already
	// loaded this user, else the profile holds attributes alone.
	if (u == null) return _personalProfile;
	PersonalProfile profile = null;
	try {
	    profile =
		(PersonalProfile)_profiles.get(u.getUID());
	    if (profile == null) {
		Properties p = (Properties)_userSettings.get(u.getUID());
		profile = loadProfile(u.getAttributes(),p,u);
		_profiles.put(u.getUID(),profile);
	    }
	    return profile;
	} catch(Exception e) {
	    throw new CollaborationException(e.toString());
	}
    }

    public void saveProfile() throws CollaborationException {
	// Saves the own profile against the current user.
	saveProfile(_personalProfile,connectionFactory.getCurrentUser());
    }

    public void saveProfile(iIMUser owner)
		throws CollaborationException {
	// A loaded profile is saved and then evicted with its attribute key set; an unloaded one is
	// left alone.
	if (owner == null) {
	    saveProfile();
	} else {
	    try {
		String uid = owner.getUID();
		iIMProfile profile = (iIMProfile)_profiles.get(uid);
		if (profile != null) {
		    saveProfile(profile,owner);
		_profiles.remove(uid);
		_noSaveAttrs.remove(uid);
		}
	    } catch(Exception e) {
		throw new CollaborationException(e.toString());
	    }
	}
    }


    protected void saveProfile(iIMProfile profile, iIMUser u)
				throws CollaborationException {
	// Strips keys recorded at load, e.g. attributes {cn, mail} and profile {cn, mail, theme} save
	// only theme; without a recorded set every property is saved.
	Properties props = (Properties)profile.getProperties();
	Properties pclean;
	Set nosave = (Set) _noSaveAttrs.get(u.getUID());
	if (nosave != null) {
	    pclean = new Properties();
	    Iterator i = props.entrySet().iterator();
	    while (i.hasNext()) {
	      Map.Entry e = (Map.Entry)i.next();
	      String temp = (String)e.getKey();
	      if (!nosave.contains(temp)) {
		pclean.put(temp,e.getValue());
	      }
	    }
	} else {
	    pclean = props;
	}
	try {
	    // The profile settings are saved with flag true, unlike the contact list save.
	    connectionFactory.saveUserSettings(u,pclean,true);
	} catch(Exception ex) {
	    throw new CollaborationException(ex.toString());
	}
	// the own folders are saved over the login-time settings: keep them current
	if (profile == _personalProfile) _config.userSettings.putAll(pclean);
    }

    /**
     * Delete properties of the personal profile.
      * @throws CollaborationException
     */
    public void removeProfile() throws CollaborationException {
	// Clears the own profile; the user argument is null.
	removeProfile(_personalProfile,null);
    }

    public void removeProfile(iIMUser owner) throws CollaborationException {
	// A loaded profile is cleared and evicted; an unloaded one is left alone.
	if (owner == null) {
	    removeProfile();
	} else {
	    try {
		String uid = owner.getUID();
		iIMProfile profile = (iIMProfile)_profiles.get(uid);
		if (profile != null) {
		    removeProfile(profile,owner);
		_profiles.remove(uid);
		}
	    } catch(Exception e) {
		throw new CollaborationException(e.toString());
	    }
	}
    }

    protected void removeProfile(iIMProfile profile, iIMUser u)
				throws CollaborationException {
	// The server's current settings, not the profile, decide what is kept, e.g. {theme, custom.X,
	// cust.usr.num.X, custusr.X0} keeps the three contact list keys.
	Properties p = (Properties)profile.getProperties();
	// Clears the profile's own Properties object in place, then saves the stored contact list keys
	// alone as a full replacement (flag false), so the settings go and the folders stay.
	p.clear();
	Properties keep = new Properties();
	try {
	    Iterator i = connectionFactory.getUserSettings(u).entrySet().iterator();
	    while (i.hasNext()) {
		Map.Entry e = (Map.Entry)i.next();
		String temp = (String)e.getKey();
		if (temp.startsWith(ID_CUST_GROUP) || temp.startsWith(ID_CUST_USER) ||
		    temp.startsWith(ID_CUST_USER_COUNT)) {
		    keep.put(temp,e.getValue());
		}
	    }
	    connectionFactory.saveUserSettings(u,keep,false);
	} catch(Exception e) {
	    throw new CollaborationException(e.toString());
	}
	// the own folders are saved over the login-time settings: keep them current
	if (profile == _personalProfile) {
	    _config.userSettings.clear();
	    _config.userSettings.putAll(keep);
	}
    }


    /**
     * Add an AccessRule to the PresencePolicy
     */
    public void addAccessRule(PresenceAccessRule rule)
				throws CollaborationException {
	// Always throws; the policy holds only the single rule from getAccessRules.
	throw new CollaborationException("Only one rule is supported");
    }

    /**
     * Get the list of access rules of the presence policy.
     * Only a single rule, loaded on first access, is supported.
     */
    public Collection getAccessRules(String presentity)
			throws CollaborationException {
	// Built once and cached for any presentity: the current user's ACL, or a new list defaulting
	// to true when the server has none, wrapped in one rule.
	if (_acl == null) {
	    _acl = new ArrayList();
	    _bacl = connectionFactory.
		    getUserACL(connectionFactory.getServerName(),
			    connectionFactory.getCurrentUser());
	    if (_bacl == null) {
		_bacl = new BooleanAccessControlList();
		_bacl.setDefault(true);
	    }
	    PresenceAccessRule par =
		new iIMPresenceAccessRule(this,_bacl);
	    _acl.add (par);
	}
	return _acl;
    }

    /**
     * getAccessRules must run first, since only it creates _acl.
     */
    public void saveAccessRules() throws CollaborationException {
	((iIMPresenceAccessRule) _acl.get(0)).save();
    }

    /**
     * Create a CollaborationPrincipal.
     * @param uid the login name of the principal
     */
    public CollaborationPrincipal createPrincipal(String uid)
			throws CollaborationException{
	// A user not found throws instead of returning null.
	iIMPrincipal p = getNetPrincipal(uid);
	if (p == null)
	    throw new CollaborationException("Principal "+uid+" not found");
	return new iIMCollaborationPrincipal(p);
    }

    protected iIMPrincipal getNetPrincipal(String uid)
	throws CollaborationException{
	// The uid is qualified with the server domain before lookup.
	return connectionFactory.getiIMUserFromUID(
		 StringUtility.appendDomainToAddress(uid,
		    connectionFactory.getServerName()));
    }


    public CollaborationPrincipal getPrincipal()
	throws CollaborationException{
	// Each call wraps the current user in a new principal object.
	return new iIMCollaborationPrincipal(connectionFactory.getCurrentUser());
    }


    /**
     * @see ConnectionStatusListener
     */
    public void updateAvailable(ConnectionEvent e) {
    }

    /**
     * @see ConnectionStatusListener
     */
    public void connectionLost(ConnectionEvent e) {
	// The session is dropped from the factory and the listener told, if set; _status and the
	// factory are left as they are.
	iIMSessionFactory.debug("Connection lost: "+e.toString());
	_fac.removeSession(this);
	if (_sessionListener != null)
	    _sessionListener.onError(new CollaborationException(e.toString()));
    }

    public CollaborationPrincipal[] searchPrincipals(int searchType,String pattern)
	 throws CollaborationException {

	 String wildcard=pattern;
	 boolean byid=false;

	 // 0: by id, 1: contains, 2: starts with, 3: ends with
	 switch(searchType) {
	 // Type 0 searches by id, 1 to 3 wrap the pattern with wildcards, e.g. "ann" with type 1 gives
	 // "*ann*"; any other type uses the pattern as is.
	 case 0:
	     byid=true;
	     break;
	 case 1:
	     wildcard="*"+pattern+"*";
	     break;
	 case 2:
	     wildcard=pattern+"*";
	     break;
	 case 3:
	     wildcard="*"+pattern;
	     break;
	 }

	 UserSearchReply r=connectionFactory.searchForiIMUsers("",wildcard,byid);

	 iIMPrincipal[] p= r.getPrincipals();

	 // No match gives null rather than an empty array.
	 if (p == null || p.length == 0)
	    return null;

	 iIMCollaborationPrincipal[] result=new iIMCollaborationPrincipal[p.length];
	 for(int i=0;i<p.length;i++)
	    result[i] = new iIMCollaborationPrincipal(p[i]);
	 return result;
    }

    /**
     * Build a wildcard filter from a pattern and a search type.
     */
    private String getFilter(String pattern, int searchType) {
	// Same wildcard rules as searchPrincipals without the by-id case; type 0 or any unlisted type
	// leaves the pattern unchanged.
	String filter=pattern;
	switch(searchType) {
	case 1:
	    filter="*"+pattern+"*";
	    break;
	case 2:
	    filter=pattern+"*";
	    break;
	case 3:
	    filter="*"+pattern;
	    break;
	}
	return filter;
    }

    /**
     * Search the conferences.
     * @param searchType The search type.
     * @param pattern The filter
     * @param entryType The type of entries to search
     * @return The matching conferences, or null.
     */
    public PersonalStoreEntry[] search(int searchType,String pattern,String entryType)
	    throws CollaborationException {

	// Only conference searches return entries; contact and group searches run searchPrincipals and
	// still return null, as does any other type.
	if (entryType.equals("conference")){
	    String filter=getFilter(pattern,searchType);

	    Room[] r=connectionFactory.searchRooms("*",filter);
	    if (r==null) return null;

	    iIMConference[] result=new iIMConference[r.length];
	    for(int i=0;i<r.length;i++) {
		result[i]=new iIMConference(this,r[i]);
	    }
	    return result;
	}
	else if (entryType.equals("contact") || entryType.equals("group")) {
	    searchPrincipals(searchType,pattern);
	}

	return null;
    }

    public void removeRoomSubscription(Destination d)
	throws CollaborationException {
	// Unsubscribes the current user from the destination.
	this.connectionFactory.unsubscribe(d,connectionFactory.getCurrentUser());
    }

    public void addRoomSubscription(Destination d)
	throws CollaborationException {
	// Subscribes the current user to the destination.
	this.connectionFactory.subscribe(d,connectionFactory.getCurrentUser());
    }

}
