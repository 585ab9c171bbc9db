package com.meltatra.im.client.api;

import com.meltatra.im.net.UserStatus;
import com.meltatra.im.net.iIMQueue;
import com.sun.im.service.PresenceInfoListener;
import com.sun.im.service.PresenceSubscription;

import java.util.Hashtable;

/**
 * A presence subscription to one or more presentities: keeps the
 * last status of each and passes status changes to its listener.
 */
public class iIMPresenceSubscription implements PresenceSubscription
{
	PresenceInfoListener _listener;
	/** uid -> last UserStatus */
	Hashtable _status = new Hashtable();

	iIMPresenceSubscription(iIMSession session, PresenceInfoListener listener)
	{
		_listener = listener;
	}

	void setStatus(iIMQueue q, UserStatus s)
	{
		setStatus(q.getUID(), s);
	}

	void setStatus(iIMQueue[] q, UserStatus[] s)
	{
		// s must have at least q.length entries, paired with q by index.
		for (int i = 0; i < q.length; i++)
		{
			setStatus(q[i].getUID(), s[i]);
		}
	}

	void setStatus(String uid, UserStatus s)
	{
		// A Hashtable rejects null, so a null status throws NullPointerException.
		_status.put(uid, s);
	}

	UserStatus getStatus(iIMQueue q)
	{
		return (UserStatus) _status.get(q.getUID());
	}

	/** pass a presence document to the listener, unless closed
	 */
	void fire(String presenceInfo)
	{
		// Read once, so a close between the test and the call cannot cause a NullPointerException.
		PresenceInfoListener l = _listener;
		if (l != null)
		{
			l.onPresenceInfo(presenceInfo);
		}
	}

	/** stop passing status changes on
	 */
	public void close()
	{
		// Status changes are still recorded after close. Only the listener stops.
		_listener = null;
	}
}
