package com.meltatra.im.client.api;

import com.meltatra.im.net.Connection;
import com.meltatra.im.net.DestinationAccessControlList;
import com.meltatra.im.net.MessageEvent;
import com.meltatra.im.net.MessageListener;
import com.meltatra.im.net.Topic;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.Message;
import com.sun.im.service.NewsChannel;
import com.sun.im.service.NewsChannelListener;

/**
 * A news channel over a net topic. With a listener, the channel's
 * messages (those stored on the server first) and removals are
 * passed to it.
 */
public class iIMNewsChannel implements NewsChannel, MessageListener
{
	iIMSession _session;
	Topic _topic;
	NewsChannelListener _listener;
	/**
	 * Set only when a listener was given. A channel without one opens no connection and receives
	 * no events.
	 */
	Connection _connection;

	/** create a new channel on the user's server
	 * @param destination the channel's name
	 * @param access the default access level of users, as for conferences
	 */
	iIMNewsChannel(iIMSession session, String destination,
		NewsChannelListener listener, int access)
		throws CollaborationException
	{
		_session = session;
		// The topic is always created on the session's own server.
		_topic = new Topic(destination,
			session.connectionFactory.getServerName());
		session.connectionFactory.addTopic(_topic);
		DestinationAccessControlList dacl = new DestinationAccessControlList();
		// Valid levels are 1, 2, 4, 14 and 30, as accepted by getNetAccessLevel.
		dacl.setDefault(iIMSession.getNetAccessLevel(access));
		session.connectionFactory.setDestinationACL(dacl, _topic);
		subscribe(listener);
	}

	iIMNewsChannel(iIMSession session, Topic topic,
		NewsChannelListener listener)
		throws CollaborationException
	{
		_session = session;
		_topic = topic;
		subscribe(listener);
	}

	/**
	 * For listing only: no listener and no connection.
	 */
	iIMNewsChannel(iIMSession session, Topic topic)
	{
		_session = session;
		_topic = topic;
	}

	private void subscribe(NewsChannelListener listener)
		throws CollaborationException
	{
		_listener = listener;
		if (listener != null)
		{
			_connection = _session.connectionFactory.createConnection(_topic);
			_connection.addChangeListener(this);
			// The change listener is added before start, so events from the start are delivered
			// here.
			_connection.start();
		}
	}

	/** the channel's address, name@domain
	 */
	public String getDestination()
	{
		return _topic.getUID();
	}

	/** a new message for this channel, from the session's user
	 */
	public Message createMessage()
		throws CollaborationException
	{
		// Sent from the session's own queue. That queue is null unless login type 1 opened queues.
		return new iIMMessage(_session, _topic, _session.myDestination);
	}

	/** post a message to the channel
	 */
	public void addMessage(Message message)
		throws CollaborationException
	{
		// The message must be an iIMMessage, or the cast throws.
		_session.connectionFactory.addMsg(((iIMMessage) message).getNetMessage());
	}

	public void messageAdded(MessageEvent e)
	{
		if (_listener != null)
		{
			// Each event gets a new iIMMessage wrapping the net message.
			_listener.onMessageAdded(new iIMMessage(_session, e.getMsg()));
		}
	}

	public void messageDeleted(MessageEvent e)
	{
		if (_listener != null)
		{
			_listener.onMessageRemoved(e.getMsgId());
		}
	}
}
