/*
 * Drives the client session API against an in-process NMS server that is built once for the class
 * with port 0 and three users from a Properties table, and whose real port then forms url. Each
 * test logs users in through login, which records every session in open so that the @After method
 * logs them out. Callbacks go to an Inbox, which turns each one into a text line on a blocking
 * queue. Tests then wait for an exact line with await, or for the first line with a prefix with
 * take, and each poll gives up after 5 seconds without an event. The tests cover presence,
 * messages with receipts, replies and polls, conferences, news channels, the personal store,
 * groups and access rules.
 */
package com.meltatra.im.client.api;

import com.meltatra.im.server.NMS;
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
import com.sun.im.service.PersonalGroup;
import com.sun.im.service.PersonalStoreEntry;
import com.sun.im.service.PersonalStoreFolder;
import com.sun.im.service.PersonalStoreSession;
import com.sun.im.service.Poll;
import com.sun.im.service.PollHelper;
import com.sun.im.service.Presence;
import com.sun.im.service.PresenceHelper;
import com.sun.im.service.PresenceInfoListener;
import com.sun.im.service.PresenceSession;
import com.sun.im.service.PresenceTuple;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** Each service of iIMSession, used as a client would, against the server stand-in. */
public class iIMSessionTest
{
	/**
	 * The one server for every test in the class: started before the first test and closed after
	 * the last.
	 */
	static NMS nms;
	static String url;
	/**
	 * JUnit builds a new test instance for each test, so this factory and the open list below
	 * start fresh in every test.
	 */
	iIMSessionFactory fac = new iIMSessionFactory();
	/**
	 * Sessions opened by login in the current test. A test that logs a session out itself removes
	 * it here so that logout() does not log it out a second time.
	 */
	List open = new ArrayList();

	@BeforeClass
	public static void startServer() throws Exception
	{
		// alice and bob get a display name and the group staff, while carol gets only a password;
		// the group and name assertions further down rely on this split.
		Properties users = new Properties();
		users.setProperty("domain", "test.local");
		users.setProperty("user.alice.password", "a");
		users.setProperty("user.alice.name", "Alice");
		users.setProperty("user.alice.groups", "staff");
		users.setProperty("user.bob.password", "b");
		users.setProperty("user.bob.name", "Bob");
		users.setProperty("user.bob.groups", "staff");
		users.setProperty("user.carol.password", "c");
		nms = new NMS(0, users);
		// Clients reach the server at "localhost:<port>", using the port the server reports after
		// construction.
		url = "localhost:" + nms.getPort();
	}

	@AfterClass
	public static void stopServer()
	{
		nms.close();
	}

	@After
	public void logout()
	{
		for (Iterator i = open.iterator(); i.hasNext();)
		{
			((iIMSession) i.next()).logout();
		}
	}

	/**
	 * Logs in with the first letter of the user name as the password, which matches the table
	 * above (for example "bob" gives "b"), and makes the inbox the session's listener.
	 */
	iIMSession login(String user, Inbox in) throws CollaborationException
	{
		iIMSession s = fac.getSession(url, user, user.substring(0, 1), in);
		open.add(s);
		return s;
	}

	/**
	 * Builds a one-tuple presence document for who, with the given status and an empty note, and
	 * returns its string form, which is what publish and the status helper take.
	 */
	static String presence(String who, String status)
	{
		Presence p = new Presence(who);
		PresenceTuple t = new PresenceTuple(who);
		t.setStatus(status);
		t.addNote("");
		p.addTuple(t);
		return p.toString();
	}

	@Test
	public void presenceIsPublishedSubscribedAndFetched() throws Exception
	{
		Inbox a = new Inbox(), b = new Inbox();
		PresenceSession alice = (PresenceSession) login("alice", a).accessService("presence");
		PresenceSession bob = (PresenceSession) login("bob", b).accessService("presence");
		alice.publish(presence("alice", "OPEN"));
		bob.subscribe("alice", b);
		// Blocks until onPresenceInfo has reported the OPEN status for bob's subscription; any
		// other events before it are consumed.
		b.await("presence OPEN");
		alice.publish(presence("alice", "AWAY"));
		b.await("presence AWAY");
		// the listener hears of a change before the subscription's cache takes it
		for (int i = 0; i < 50 && !"AWAY".equals(status(bob.fetch("alice"))); i++)
		{
			// At most 50 tries of 20 ms each, so the cache gets about one second to catch up
			// before the assertion below.
			Thread.sleep(20);
		}
		assertEquals("AWAY", status(bob.fetch("alice")));
		// Fetching a user who never published gives a document whose first tuple is CLOSED.
		assertEquals("CLOSED", status(alice.fetch("nobody")));
	}

	@Test
	public void messagesGetReceiptsRepliesAndPollAnswers() throws Exception
	{
		Inbox a = new Inbox(), b = new Inbox();
		NotificationSession alice = (NotificationSession) login("alice", a).accessService("notification");
		iIMSession bob = login("bob", b);
		Message m = alice.createMessage("bob");
		m.setContent("hello");
		alice.sendMessage(m, a);
		a.await("receipt bob@test.local 1");
		// take skips the receipt lines and returns the Message object carried by bob's first
		// "message " event, so the status and reply below are sent on the received message.
		Message got = b.take("message ");
		assertEquals("hello", got.getContent());
		got.sendStatus(7);
		// The number given to sendStatus on bob's side comes back unchanged in alice's onReceipt.
		a.await("receipt bob@test.local 7");
		Message reply = bob.createMessage("alice");
		reply.setContent("hi alice");
		got.sendReply(reply);
		a.await("reply hi alice");
		// carol is offline: the server keeps the message for her
		Message later = alice.createMessage("carol");
		later.setContent("later");
		alice.sendMessage(later, a);
		a.await("receipt carol@test.local 5");

		Message poll = alice.createMessage("bob");
		// A poll document with the question "Lunch?" and the options yes and no; the same text is
		// reused for the unwatched poll below.
		String doc = new Poll("Lunch?", new Vector(Arrays.asList(new String[] {"yes", "no"})), false).toString();
		poll.setContent(doc);
		poll.setContentType("application/x-iim-poll");
		alice.sendMessage(poll, a);
		Message asked = b.take("message ");
		assertEquals("Lunch?", new PollHelper(asked.getContent()).getQuestion());
		Message answer = bob.createMessage("alice");
		answer.setContent("no");
		asked.sendReply(answer);
		// The reply must equal the response that PollHelper builds for "no" from the same
		// document, so bob's plain "no" is expected to arrive as a full poll response.
		a.await("reply " + new PollHelper(doc).createResponse("no"));
		// a poll sent without a status listener still arrives as a poll
		Message unwatched = alice.createMessage("bob");
		unwatched.setContent(doc);
		unwatched.setContentType("application/x-iim-poll");
		alice.sendMessage(unwatched, null);
		assertEquals("Lunch?", new PollHelper(b.take("message ").getContent()).getQuestion());

		Message link = alice.createMessage("bob");
		link.setContent("http://example.com/");
		link.setContentType("text/x-iim-url");
		alice.sendMessage(link, a);
		// A message typed as a URL is delivered with the address itself as its content.
		b.await("message http://example.com/");
	}

	@Test
	public void conferencesAreJoinedPostedToAndInvitedTo() throws Exception
	{
		Inbox a = new Inbox(), b = new Inbox();
		ConferenceSession alice = (ConferenceSession) login("alice", a).accessService("conference");
		ConferenceSession bob = (ConferenceSession) login("bob", b).accessService("conference");
		Conference lobby = alice.setupPublicConference("lobby", a, 30);
		Conference joined = bob.joinPublicConference("lobby", b);
		// bob's join reaches alice, who set the conference up, as a conference-events document
		// naming bob with status on.
		a.await("event <conference-events><event destination=\"bob@test.local\" status=\"on\"/></conference-events>");
		Message m = joined.createMessage();
		m.setContent("hi all");
		joined.addMessage(m);
		// A message bob adds to the public conference is reported to alice's conference listener
		// as added.
		a.await("added hi all");

		Conference mine = alice.setupConference(a, 30);
		InviteMessage inv = mine.createInviteMessage();
		inv.addRecipient("bob");
		inv.setContent("join us");
		mine.invite(2, inv, null);
		// The invite line is built from the private conference's destination and the invitation
		// text, so it only matches an invite for this conference.
		b.await("invite " + mine.getDestination() + " join us");
		lobby.leave();
	}

	@Test
	public void newsChannelsAreListedAndRead() throws Exception
	{
		Inbox a = new Inbox(), b = new Inbox();
		NewsSession alice = (NewsSession) login("alice", a).accessService("news");
		NewsSession bob = (NewsSession) login("bob", b).accessService("news");
		iIMNewsChannel created = (iIMNewsChannel) alice.newNewsChannel("announcements", null, 4);
		Message m = created.createMessage();
		m.setContent("office closed");
		created.addMessage(m);
		Collection all = bob.listNewsChannels("test.local");
		// Exactly one channel is expected in the domain, which holds only while no other test in
		// this class creates a news channel on the shared server.
		assertEquals(1, all.size());
		String dest = ((iIMNewsChannel) all.iterator().next()).getDestination();
		assertEquals("announcements@test.local", dest);
		assertNotNull(bob.getNewsChannel(dest, b));
		// Opening the channel with b as its listener is expected to deliver the message added
		// before bob opened it.
		b.await("added office closed");
	}

	@Test
	public void foldersEntriesAndProfileAreStored() throws Exception
	{
		iIMSession s = login("alice", new Inbox());
		PersonalStoreSession ps = (PersonalStoreSession) s.accessService("pstore");
		// A fresh login has no folders of type book before the first one is created.
		assertTrue(ps.getFolders("book").isEmpty());
		PersonalStoreFolder friends = (PersonalStoreFolder) ps.createEntry("book", "My Friends");
		PersonalStoreEntry bob = ps.createEntry("contact", "bob");
		bob.addToFolder(friends);
		ps.getProfile().getProperties().put("color", "blue");
		ps.saveProfile();
		bob.save(); // a folder save after the profile's keeps the profile's values
		s.logout();
		open.remove(s);
		// Once the only open session has logged out, the factory reports no sessions.
		assertEquals(0, fac.getSessions().length);

		ps = (PersonalStoreSession) login("alice", new Inbox()).accessService("pstore");
		PersonalStoreFolder f = (PersonalStoreFolder) ps.getEntry("book", "My Friends");
		// The display name "Bob" is not set by the client; it comes from user.bob.name in the
		// server's user table.
		assertEquals("Bob", f.getEntry("bob@test.local").getDisplayName());
		assertEquals("Bob", ps.getEntry("contact", "bob").getDisplayName());
		Map profile = ps.getProfile().getProperties();
		assertEquals("blue", profile.get("color"));
		// The folder must not leave a key of its own in the profile properties, even though the
		// folder was saved after the profile.
		assertNull(profile.get("custom.My_Friends"));
	}

	@Test
	public void removingTheProfileKeepsTheFolders() throws Exception
	{
		iIMSession s = login("bob", new Inbox());
		PersonalStoreSession ps = (PersonalStoreSession) s.accessService("pstore");
		PersonalStoreFolder work = (PersonalStoreFolder) ps.createEntry("book", "Work");
		PersonalStoreEntry carol = ps.createEntry("contact", "carol");
		carol.addToFolder(work);
		carol.save();
		ps.getProfile().getProperties().put("color", "red");
		ps.saveProfile();
		ps.removeProfile();
		s.logout();
		open.remove(s);

		ps = (PersonalStoreSession) login("bob", new Inbox()).accessService("pstore");
		assertNotNull(ps.getEntry("book", "Work"));
		// After removeProfile the color set before is gone from the next session's profile, while
		// the folder from the same store is still found.
		assertNull(ps.getProfile().getProperties().get("color"));
	}

	@Test
	public void aRefusedFolderSaveRaises() throws Exception
	{
		iIMSession alice = login("alice", new Inbox());
		try
		{
			((PersonalStoreFolder) alice.createEntry(alice.createPrincipal("carol"), "book", "Work")).save();
			fail("saved into carol's store");
		}
		catch (CollaborationException e)
		{
			assertTrue(e.getMessage().contains("Not allowed"));
		}
	}

	@Test
	public void groupExpandsToItsMembersEachTime() throws Exception
	{
		PersonalStoreSession ps = (PersonalStoreSession) login("alice", new Inbox()).accessService("pstore");
		PersonalGroup staff = (PersonalGroup) ps.createEntry("group", "staff");
		// The first result is discarded so that the assertion checks a repeated expand: it must
		// still give alice and bob, the two users in staff, and carol, who has no group, is not
		// counted.
		staff.expand();
		assertEquals(2, staff.expand().size());
		// A group unknown to the server expands to an empty collection rather than failing.
		assertTrue(((PersonalGroup) ps.createEntry("group", "nosuchgroup")).expand().isEmpty());
	}

	@Test
	public void accessRuleHidesPresence() throws Exception
	{
		iIMSession carol = login("carol", new Inbox());
		PresenceSession bob = (PresenceSession) login("bob", new Inbox()).accessService("presence");
		carol.publish(presence("carol", "OPEN"));
		assertEquals("OPEN", status(bob.fetch("carol")));
		// Takes the first of carol's access rules, adds bob to it and saves. After that, the same
		// fetch that showed OPEN must give CLOSED.
		Collection rules = carol.getAccessRules(null);
		((iIMPresenceAccessRule) rules.iterator().next()).addPrincipal("bob");
		carol.saveAccessRules();
		assertEquals("CLOSED", status(bob.fetch("carol")));
	}

	/**
	 * Parses a presence document and returns the status of its first tuple.
	 */
	static String status(String presenceInfo) throws CollaborationException
	{
		return ((PresenceTuple) new PresenceHelper(presenceInfo).getTuples().iterator().next()).getStatus();
	}

	/** Every callback, recorded as a line of text (and the messages received by the session). */
	class Inbox implements NotificationSessionListener, ConferenceSessionListener, PresenceInfoListener,
		MessageStatusListener, ConferenceListener, NewsChannelListener
	{
		/**
		 * Each entry is an Object[] of the event's text line and the object that came with it,
		 * which may be null.
		 */
		LinkedBlockingQueue events = new LinkedBlockingQueue();

		void add(String line, Object item)
		{
			events.add(new Object[] {line, item});
		}

		/** the item of the next event whose line starts with the prefix */
		Message take(String prefix) throws Exception
		{
			List seen = new ArrayList();
			Object[] e;
			while ((e = (Object[]) events.poll(5, TimeUnit.SECONDS)) != null)
			{
				if (((String) e[0]).startsWith(prefix))
				{
					return (Message) e[1];
				}
				seen.add(e[0]);
			}
			fail("no '" + prefix + "' among " + seen);
			// Never reached, since fail throws; it exists only to satisfy the return type.
			return null;
		}

		/**
		 * Like take, but the line must match exactly, and nothing is returned.
		 */
		void await(String line) throws Exception
		{
			List seen = new ArrayList();
			Object[] e;
			while ((e = (Object[]) events.poll(5, TimeUnit.SECONDS)) != null)
			{
				if (e[0].equals(line))
				{
					return;
				}
				seen.add(e[0]);
			}
			fail("no '" + line + "' among " + seen);
		}

		public void onMessage(Message m)
		{
			try
			{
				// A failure to read the content is itself recorded as an "error" line, so it shows
				// up in the seen list of a failing await instead of being lost on the listener
				// thread.
				add("message " + m.getContent(), m);
			}
			catch (CollaborationException x)
			{
				add("error " + x, null);
			}
		}

		public void onInvite(Conference c, InviteMessage m)
		{
			try
			{
				add("invite " + c.getDestination() + " " + m.getContent(), m);
			}
			catch (CollaborationException x)
			{
				add("error " + x, null);
			}
		}

		public void onError(CollaborationException e)
		{
			add("error " + e, null);
		}

		public void onPresenceInfo(String info)
		{
			try
			{
				add("presence " + status(info), null);
			}
			catch (CollaborationException x)
			{
				add("error " + x, null);
			}
		}

		public void onReply(Message m)
		{
			try
			{
				add("reply " + m.getContent(), m);
			}
			catch (CollaborationException x)
			{
				add("error " + x, null);
			}
		}

		public boolean onReceipt(String recipient, int status)
		{
			add("receipt " + recipient + " " + status, null);
			return true;
		}

		public void onMessageAdded(Message m)
		{
			try
			{
				add("added " + m.getContent(), m);
			}
			catch (CollaborationException x)
			{
				add("error " + x, null);
			}
		}

		public void onEvent(String event)
		{
			add("event " + event, null);
		}

		public void onMessageRemoved(String id)
		{
			add("removed " + id, null);
		}
	}
}
