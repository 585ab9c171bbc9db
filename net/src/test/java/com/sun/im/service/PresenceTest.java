/*
 * Writes a single-tuple Presence document and reads it back with PresenceHelper, checking statuses
 * and escaped notes, and that documents without tuples or without XML are refused.
 */
package com.sun.im.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PresenceTest
{
	private static PresenceTuple roundTrip(String status, String note) throws Exception
	{
		Presence p = new Presence("bob@example.com");
		PresenceTuple t = new PresenceTuple("bob@example.com");
		t.setStatus(status);
		t.addNote(note);
		p.addTuple(t);
		return (PresenceTuple) new PresenceHelper(p.toString()).getTuples().iterator().next();
	}

	@Test
	public void everyStatusSurvivesTheDocument() throws Exception
	{
		String[] statuses = { "OPEN", "CLOSED", "AWAY", "IDLE", "BUSY", "FORWARDED" };
		for (int i = 0; i < statuses.length; i++)
		{
			// The note mixes angle brackets, an ampersand and double quotes to exercise escaping
			// in element text.
			PresenceTuple t = roundTrip(statuses[i], "at <lunch> & \"back\" soon");
			assertEquals(statuses[i], t.getStatus());
			assertEquals("at <lunch> & \"back\" soon", t.getNote());
		}
		// addNote drops null, so no note element is written and getNote returns null.
		assertNull(roundTrip("OPEN", null).getNote());
	}

	@Test(expected = CollaborationException.class)
	public void aDocumentWithoutTupleIsRefused() throws Exception
	{
		new PresenceHelper(new Presence("bob@example.com").toString());
	}

	@Test(expected = CollaborationException.class)
	public void textThatIsNoDocumentIsRefused() throws Exception
	{
		// Plain text fails to parse, and Xml.parse turns that failure into a
		// CollaborationException.
		new PresenceHelper("OPEN");
	}
}
