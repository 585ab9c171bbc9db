package com.meltatra.im.client.api;

import com.meltatra.im.net.BaseMessageImpl;
import com.meltatra.im.net.Destination;
import com.meltatra.im.net.Message;
import com.meltatra.im.net.MessagePartImpl;
import com.meltatra.im.net.QueueMsg;
import com.meltatra.im.net.Room;
import com.meltatra.im.net.RoomMsg;
import com.meltatra.im.net.Topic;
import com.meltatra.im.net.TopicMsg;
import com.meltatra.im.net.iIMQueue;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.InviteMessage;
import com.sun.im.service.MessagePart;
import com.sun.im.service.Poll;

/** an implementation of the Collaboration InviteMessage that wraps
 * a Net Message for Reading and Writing
 */
public class iIMMessage extends BaseMessageImpl
	implements InviteMessage
{
	private iIMSession _session;
	/**
	 * True only for messages wrapped from a received net message. sendStatus and sendReply require
	 * it.
	 */
	private boolean _received;

	public iIMMessage(iIMSession s, com.meltatra.im.net.Message m)
	{
		super(m);
		_session = s;
		_received = true;
	}

	public iIMMessage(iIMSession s,
		Destination destination,Destination originator)
		throws CollaborationException
	{
		_session = s;
		// The concrete message class follows the destination class. Any other destination is
		// rejected.
		if (destination instanceof Room)
		{		
			_message = new RoomMsg();
		}
		else if (destination instanceof Topic)
		{
			_message = new TopicMsg();
		}
		else if (destination instanceof iIMQueue)
		{
			_message = new QueueMsg();
		}
		else
		{
			throw new CollaborationException("Unknown destination format");
		}
		_message.setFrom(originator);
		_message.addTo(destination);
		_received = false;
	}
	/** create a message of an unknown type;
	 * it is put on the Queue by default
	 * @param originator the sender of the message
	 */
	public iIMMessage(iIMSession s, Destination originator)
		throws CollaborationException
	{
		// No recipient is set, and _received keeps its default of false.
		_message = new QueueMsg();
		_session = s;
		_message.setFrom(originator);
	}
  /**
   * create a new part to append to a message
   */
    public MessagePart newPart()
	throws CollaborationException
    {
		// While the message has no content, the message itself serves as the first part. Later
		// parts are separate objects.
		if (getContent() == null)
		{
			return this;
		}
		return new MessagePartImpl(false);
    }

  /** 
   * add a destination to addtn to the primary
   * @param destination
   */
    public void addRecipient(String destination)
	throws CollaborationException
    {
		// The string is turned into a queue through the session before it is added as a recipient.
		iIMQueue q = _session.createQueue(destination);
		_message.addTo(q);
    }

  /** 
   * removing recipients is not supported; does nothing
   * @param destination
   */
    public void removeRecipient(String destination)
	throws CollaborationException
    {
    }
	protected Message getNetMessage()
	{
		return _message;
	}
  /**
   * send an acknowledgment back to the sender of the message
   * @param status the ack status- if the message is of type email
   * or similar, then one of "delivered, read, rejected" otherwise
   * one of MESSAGE_RECEIVED, MESSAGE_DEFERRED, MESSAGE_REJECTED
   * @throws CollaborationException if this message was not received on this connection
   */
    public void sendStatus(int status)
    throws CollaborationException
    {
		if (!_received)
		{
            throw new CollaborationException(
				"Invalid operation : cannot acknowledge a message that was not received");
		}
		switch (status)
		{
			// Only status 7 has an effect. Every other status is accepted and ignored.
			case 7:
				// read
				_session.connectionFactory.markRead(_message);
				break;
			default:
				// ignore these for now
				break;
		}
    }

	/**
   * send a reply back to the message - set the content type to net/reply
   * this will add a "corr-id" to the message
   * @param message a message to use as the reply
   * @throws CollaborationException if this message was not received on this connection
   */
    public void sendReply(com.sun.im.service.Message message)
    throws CollaborationException
    {
		if (!_received)
		{
            throw new CollaborationException(
				"Invalid operation : cannot acknowledge a message that was not received");
		}
		// a poll reply body is built from the client's answer by the poll
		QueueMsg reply = (QueueMsg) ((iIMMessage) message).getNetMessage();
		try
		{
			// The reply is tied to the received message by its id.
			reply.setCorrelationMsgId((_message.getMsgid()));
			if (_message.getContentType().equals("net/poll"))
			{
				reply.setContentType("net/pollreply");
				// The poll is looked up by the received message's id. The reply body must be a
				// String answer.
				Poll ph = _session.getPoll(_message.getMsgid());
				String answer = (String) reply.getBody();
				iIMSessionFactory.debug("Sending poll response: "+answer);
				answer.getBytes();
				reply.setBody(ph.parseAnswer(answer));
				reply.setSubject(_message.getSubject());
			}
			else
			{
				reply.setContentType("net/reply");
			}
			_session.connectionFactory.addMsg(reply);
		}
		catch (Exception e)
		{
			// Only the text of the original exception is kept.
			throw new CollaborationException(e.toString());
		}
    }

	protected iIMSession getSession()
	{
		return _session;
	}
  /**
   * accept or decline an invitation to a meeting
   * @param reply
   * @param accepted yes or no
   * @exception CollaborationException
   */
    public void rsvp(com.sun.im.service.Message reply, boolean accepted)
	throws CollaborationException
    {
    }
    public void rsvp(boolean accepted)
	throws CollaborationException
    {
    }

  /**
   * set the originator of the message.This is used to set the return
   * address of the message. By default, the originator is set from
   * the login call.
   * @param originator
   */
    public void setOriginator(String originator)
    throws CollaborationException
    {
		// Replaces the sender with a queue built from the given string.
		_message.setFrom(_session.createQueue(originator));
    }
}
