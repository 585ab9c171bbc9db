/*
 * Checks two mappings each way. Presence status codes go to names in presence documents and back,
 * through iIMSession. API conference access levels go to net levels and back, through both
 * iIMSession and iIMConference.
 */
package com.meltatra.im.client.api;

import com.meltatra.im.net.DestinationAccessControlList;
import com.meltatra.im.net.UserStatus;
import com.sun.im.service.CollaborationException;

import org.junit.Test;

import static org.junit.Assert.*;

/** The value mappings the services rest on: presence status and conference access levels, each way. */
public class MappingTest
{
	@Test
	public void presenceStatusMapsEachWay() throws Exception
	{
		String[] names = {"OPEN", "CLOSED", "AWAY", "IDLE", "FORWARDED"};
		int[] codes = {1, 2, 3, 4, 6};
		for (int i = 0; i < codes.length; i++)
		{
			String doc = iIMSession.encodePresenceInfo("bob", new UserStatus(codes[i], "note", -1));
			assertEquals(names[i], iIMSessionTest.status(doc));
			UserStatus back = iIMSession.decodePresenceInfo(doc);
			assertEquals(codes[i], back.getStatus());
			assertEquals("note", back.getReason());
		}
		// BUSY decodes to 4, the same code as IDLE, so decoding is not one-to-one.
		assertEquals(4, iIMSession.decodePresenceInfo(iIMSessionTest.presence("bob", "BUSY")).getStatus());
		assertThrows(CollaborationException.class, () -> iIMSession.encodePresenceInfo("bob", new UserStatus(-1, "", -1)));
		assertThrows(CollaborationException.class, () -> iIMSession.encodePresenceInfo("bob", new UserStatus(5, "", -1)));
		assertThrows(CollaborationException.class, () -> iIMSession.decodePresenceInfo(iIMSessionTest.presence("bob", "GONE")));
	}

	@Test
	public void conferenceAccessLevelsMapEachWay() throws Exception
	{
		iIMConference c = new iIMConference(null);
		int[] api = {1, 2, 14, 4, 30};
		int[] net = {1, 2, 2, 6, 14};
		for (int i = 0; i < api.length; i++)
		{
			assertEquals(net[i], iIMSession.getNetAccessLevel(api[i]));
			assertEquals(net[i], c.Coll2NetAccessLevel(api[i]));
			// API levels 2 and 14 both give net 2, so the reverse check is skipped for 14.
			if (api[i] != 14)
			{
				assertEquals(api[i], iIMSession.getConference(net[i]));
				assertEquals(api[i], c.Net2CollAccessLevel(net[i]));
			}
		}
		c._dacl = new DestinationAccessControlList();
		c._dacl.setDefault(6);
		// With the list's default set to 6, net level 0 comes back as 4, the same as net 6.
		assertEquals(4, c.Net2CollAccessLevel(0));
		assertThrows(CollaborationException.class, () -> iIMSession.getNetAccessLevel(3));
		assertThrows(CollaborationException.class, () -> c.Coll2NetAccessLevel(3));
		// Unlike the conference method, iIMSession.getConference rejects net level 0.
		assertThrows(CollaborationException.class, () -> iIMSession.getConference(0));
	}
}
