/*
 * Logs in through iIMSessionFactory and then uses each service in turn: it publishes and fetches
 * presence, sends a message, joins or sets up the "lobby" conference, lists or creates news
 * channels and subscribes to one, edits the personal store and profile, and logs out. One
 * ApiExample instance is the listener for every service. Each callback prints a line and bumps
 * _events under the object's lock. After each step, main calls await to give the callbacks up to
 * five seconds to arrive before going on.
 */
package com.meltatra.im.client.api.example;

import com.meltatra.im.client.api.iIMNewsChannel;
import com.meltatra.im.client.api.iIMSession;
import com.meltatra.im.client.api.iIMSessionFactory;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.Conference;
import com.sun.im.service.ConferenceListener;
import com.sun.im.service.ConferenceSession;
import com.sun.im.service.ConferenceSessionListener;
import com.sun.im.service.InviteMessage;
import com.sun.im.service.Message;
import com.sun.im.service.MessageStatusListener;
import com.sun.im.service.NewsChannelListener;
import com.sun.im.service.NewsSession;
import com.sun.im.service.NotificationSession;
import com.sun.im.service.NotificationSessionListener;
import com.sun.im.service.PersonalProfile;
import com.sun.im.service.PersonalStoreEntry;
import com.sun.im.service.PersonalStoreFolder;
import com.sun.im.service.PersonalStoreSession;
import com.sun.im.service.Presence;
import com.sun.im.service.PresenceSession;
import com.sun.im.service.PresenceTuple;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

/**
 * Opens a session as a user and uses each service once:
 * ApiExample host:port user password otherUser
 */
public class ApiExample implements NotificationSessionListener,
	ConferenceSessionListener, ConferenceListener, NewsChannelListener,
	MessageStatusListener
{
	private int _events;

	public static void main(String[] args)
		throws Exception
	{
		// Exactly four arguments are needed; any other count prints the usage and exits with
		// status 2.
		if (args.length != 4)
		{
			System.err.println("usage: ApiExample host:port user password otherUser");
			System.exit(2);
		}
		String user = args[1];
		String other = args[3];
		ApiExample ex = new ApiExample();
		// ex is the session listener; because it implements ConferenceSessionListener and
		// NotificationSessionListener, it also gets invites and new messages.
		iIMSession s = new iIMSessionFactory().getSession(args[0], user,
			args[2], ex);
		// The domain is kept for listing the news channels further down.
		String domain = s.getPrincipal().getDomainName();
		System.out.println("logged in as "+s.getPrincipal().getUID());

		PresenceSession presence = (PresenceSession) s.accessService("presence");
		Presence p = new Presence(user);
		PresenceTuple t = new PresenceTuple(user);
		t.setStatus("OPEN");
		t.addNote("trying the API");
		p.addTuple(t);
		// The presence is published as the document string built from one tuple with status OPEN
		// and a note.
		presence.publish(p.toString());
		System.out.println("presence of "+other+": "+presence.fetch(other));

		NotificationSession notification =
			(NotificationSession) s.accessService("notification");
		Message m = notification.createMessage(other);
		m.setContent("Hello from the API example");
		// Receipts and replies for this message come back through onReceipt and onReply; await(1)
		// then waits for one callback.
		notification.sendMessage(m, ex);
		ex.await(1);

		ConferenceSession conferences =
			(ConferenceSession) s.accessService("conference");
		Conference lobby;
		try
		{
			// If joining throws, the conference is set up instead, with access level 30, which
			// MappingTest maps to net level 14.
			lobby = conferences.joinPublicConference("lobby", ex);
		}
		catch (CollaborationException e)
		{
			lobby = conferences.setupPublicConference("lobby", ex, 30);
		}
		System.out.println("joined "+lobby.getDestination());
		Message c = lobby.createMessage();
		c.setContent("Hello, conference");
		lobby.addMessage(c);
		// Waits for up to two callbacks before leaving the conference.
		ex.await(2);
		lobby.leave();

		NewsSession news = (NewsSession) s.accessService("news");
		Collection channels = news.listNewsChannels(domain);
		// Only when the domain has no channel does it create one, with access level 4. A null
		// listener opens no connection, so the channel is listed again afterwards.
		if (channels.isEmpty())
		{
			iIMNewsChannel created = (iIMNewsChannel)
				news.newNewsChannel("announcements", null, 4);
			Message n = created.createMessage();
			n.setContent("The API example was here");
			created.addMessage(n);
			channels = news.listNewsChannels(domain);
		}
		for (Iterator i = channels.iterator(); i.hasNext();)
		{
			System.out.println("news channel "+
				((iIMNewsChannel) i.next()).getDestination());
		}
		// Subscribing to the first listed channel with ex as listener passes its messages to
		// onMessageAdded.
		news.getNewsChannel(((iIMNewsChannel) channels.iterator().next()).
			getDestination(), ex);
		ex.await(1);

		PersonalStoreSession store = (PersonalStoreSession) s.accessService("pstore");
		PersonalStoreFolder friends =
			(PersonalStoreFolder) store.getEntry("book", "Friends");
		// The "Friends" folder is created only when getEntry finds none.
		if (friends == null)
		{
			friends = (PersonalStoreFolder) store.createEntry("book", "Friends");
		}
		PersonalStoreEntry contact = store.createEntry("contact", other);
		contact.addToFolder(friends);
		contact.save();
		for (Iterator i = store.getFolders("book").iterator(); i.hasNext();)
		{
			PersonalStoreFolder f = (PersonalStoreFolder) i.next();
			System.out.print("folder "+f.getDisplayName()+":");
			for (Iterator e = f.getEntries().iterator(); e.hasNext();)
			{
				System.out.print(" "+((PersonalStoreEntry) e.next()).getEntryId());
			}
			System.out.println();
		}
		PersonalProfile profile = store.getProfile();
		System.out.println("profile "+profile.getProperties());
		// The change is made directly in the profile's map and kept by saveProfile.
		profile.getProperties().put("example.lastRun", new Date().toString());
		store.saveProfile();

		s.logout();
		System.out.println("logged out");
	}

	/** wait up to 5 seconds for the count of callbacks to reach n
	 */
	synchronized void await(int n)
		throws InterruptedException
	{
		// The deadline is fixed once, so repeated wakeups cannot stretch the total wait past five
		// seconds.
		long end = System.currentTimeMillis() + 5000;
		while (_events < n && System.currentTimeMillis() < end)
		{
			// Waits only for the time left until the deadline.
			wait(end - System.currentTimeMillis());
		}
		// The count is reset even after a timeout, so each step counts its own callbacks from
		// zero.
		_events = 0;
	}

	synchronized void print(String s)
	{
		System.out.println(s);
		// Counting and notifyAll happen under the same lock as await, so a waiting main wakes and
		// rechecks the count.
		_events++;
		notifyAll();
	}

	/**
	 * A failure to read the content is printed as the exception text, because the callbacks that
	 * use this cannot throw it.
	 */
	static String content(Message m)
	{
		try
		{
			return m.getContent();
		}
		catch (CollaborationException e)
		{
			return e.toString();
		}
	}

	public boolean onReceipt(String recipient, int status)
	{
		print("receipt from "+recipient+": status "+status);
		return true;
	}

	public void onReply(Message m)
	{
		print("reply from "+m.getOriginator()+": "+content(m));
	}

	public void onMessage(Message m)
	{
		print("message from "+m.getOriginator()+": "+content(m));
	}

	public void onInvite(Conference c, InviteMessage m)
	{
		print("invited to "+c.getDestination()+": "+content(m));
	}

	public void onMessageAdded(Message m)
	{
		print("posted by "+m.getOriginator()+": "+content(m));
	}

	public void onEvent(String event)
	{
		print("conference event "+event);
	}

	public void onMessageRemoved(String id)
	{
		print("news item removed: "+id);
	}

	public void onError(CollaborationException e)
	{
		print("session error: "+e);
	}
}
