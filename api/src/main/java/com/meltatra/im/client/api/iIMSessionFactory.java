package com.meltatra.im.client.api;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationSessionListener;

import java.util.LinkedList;
import java.util.Vector;

/**
 * Creates collaboration sessions and keeps the live ones.
 * Listener callbacks are run on the factory's own thread,
 * outside the thread that delivers the server's events.
 */
public class iIMSessionFactory implements Runnable
{
	/**
	 * Plain static field: setDebug on one thread is not guaranteed to be seen at once by the
	 * others.
	 */
	private static boolean _debug = false;

	private Vector _sessions = new Vector();
	private LinkedList _runnables = new LinkedList();
	private Thread _thread;

	/**
	 * turn the debug output on or off
	 */
	public static void setDebug(boolean on)
	{
		_debug = on;
	}

	static void debug(String s)
	{
		if (_debug)
		{
			System.err.println("[iIMSession] "+s);
		}
	}

	/** open a session for a normal user login
	 * @param serviceUrl the server, host[:port]
	 * @param loginName the user's login name
	 * @param password the user's password
	 * @param listener the session's callback; it also gets invites and
	 * new messages when it is a ConferenceSessionListener or a
	 * NotificationSessionListener
	 */
	public iIMSession getSession(String serviceUrl, String loginName,
		String password, CollaborationSessionListener listener)
		throws CollaborationException
	{
		iIMSession s = new iIMSession(this, serviceUrl, loginName,
			password, 1, listener);
		_sessions.add(s);
		return s;
	}

	/** the sessions that are open
	 */
	public iIMSession[] getSessions()
	{
		// Vector locks on itself, so holding it keeps the array size and the copied contents in
		// step.
		synchronized(_sessions)
		{
			return (iIMSession[]) _sessions.toArray(
				new iIMSession[_sessions.size()]);
		}
	}

	void removeSession(iIMSession s)
	{
		_sessions.remove(s);
	}

	/** queue a callback for the factory's thread
	 */
	void addRunnable(Runnable r)
	{
		synchronized(_runnables)
		{
			_runnables.addLast(r);
			// The thread starts with the first queued callback and is a daemon, so an idle factory
			// doesn't keep the JVM alive.
			if (_thread == null)
			{
				_thread = new Thread(this, "iIMSessionFactory");
				_thread.setDaemon(true);
				_thread.start();
			}
			// Wakes the thread if it is waiting on an empty queue.
			_runnables.notify();
		}
	}

	public void run()
	{
		while (true)
		{
			Runnable r;
			synchronized(_runnables)
			{
				// A loop, not an if, since wait may return while the queue is still empty.
				while (_runnables.isEmpty())
				{
					try
					{
						_runnables.wait();
					}
					catch (InterruptedException e)
					{
						// Cleared under the lock, so the next addRunnable starts a new thread.
						_thread = null;
						return;
					}
				}
				r = (Runnable) _runnables.removeFirst();
			}
			// A failing callback is printed and skipped; later callbacks still run, in queue
			// order.
			try
			{
				r.run();
			}
			catch (RuntimeException e)
			{
				e.printStackTrace();
			}
		}
	}
}
