/*
 * Pins the behaviour of StringUtility's address, boolean, substitution and sorting helpers through
 * their results on small inputs.
 */
package com.meltatra.im.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class StringUtilityTest
{
	@Test
	public void addressLocalPartDomainAndAppending()
	{
		assertEquals("bob", StringUtility.getLocalPartFromAddress("bob@example.com"));
		assertEquals("bob", StringUtility.getLocalPartFromAddress("bob"));
		// The domain is the text after '@'; without one, the default is returned, even when that
		// default is null.
		assertEquals("example.com", StringUtility.getDomainFromAddress("bob@example.com", "dflt"));
		assertEquals("dflt", StringUtility.getDomainFromAddress("bob", "dflt"));
		assertNull(StringUtility.getDomainFromAddress("bob", null));
		// A domain is appended only to an address that has no '@' yet.
		assertEquals("bob@example.com", StringUtility.appendDomainToAddress("bob", "example.com"));
		assertEquals("bob@other.org", StringUtility.appendDomainToAddress("bob@other.org", "example.com"));
	}

	@Test
	public void booleanParsingRejectsOtherWords()
	{
		assertTrue(StringUtility.getBoolean("true"));
		// Surrounding spaces and letter case are ignored, but any word other than true or false,
		// the empty string and null all throw IllegalArgumentException.
		assertTrue(StringUtility.getBoolean(" TRUE "));
		assertFalse(StringUtility.getBoolean("false"));
		String[] others = { "optional", "yes", "", null };
		for (int i = 0; i < others.length; i++)
		{
			try
			{
				StringUtility.getBoolean(others[i]);
				fail("accepted " + others[i]);
			}
			catch (IllegalArgumentException e)
			{
			}
		}
	}

	@Test
	public void substituteAndReplaceStringTakeTheSourceAtOppositeEnds()
	{
		assertEquals("Hello Bob, bye Bob",
			StringUtility.substitute("Hello __MACRO__, bye __MACRO__", "__MACRO__", "Bob"));
		// substitute takes the source first and the value last, while replaceString takes the
		// source last; both replace every occurrence.
		assertEquals("a%20b%20c", StringUtility.replaceString(" ", "%20", "a b c"));
	}

	@Test
	public void sortWorksInPlace()
	{
		Vector v = new Vector(Arrays.asList(new String[] { "carol", "Bob", "alice" }));
		// Both overloads sort in place and return the very object passed in, ordering
		// case-insensitively, so Bob lands between alice and carol.
		assertSame(v, StringUtility.sort(v));
		assertEquals(Arrays.asList(new String[] { "alice", "Bob", "carol" }), v);

		Object[] a = { "b", "C", "a" };
		assertSame(a, StringUtility.sort(a));
		assertArrayEquals(new Object[] { "a", "b", "C" }, a);
	}
}
