/*
 * Round-trips polls through Poll.toString and PollHelper, and checks that Poll.parseAnswer takes
 * both response documents and plain answers, refusing custom ones when the poll does not allow
 * them.
 */
package com.sun.im.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class PollTest
{
	private static Vector answers()
	{
		// The ampersand in an answer checks that escaping survives the document round trip.
		return new Vector(Arrays.asList(new String[] { "Monday", "Tuesday & later" }));
	}

	@Test
	public void pollDocumentIsReadBack() throws Exception
	{
		// The question's angle brackets must come back unescaped after parsing.
		PollHelper h = new PollHelper(new Poll("Meet <when>?", answers(), true).toString());
		assertEquals("Meet <when>?", h.getQuestion());
		assertEquals(2, h.countAnswers());
		assertEquals("Tuesday & later", h.getAnswer(1));
		assertTrue(h.isCustomAnswerAllowed());
		assertFalse(new PollHelper(new Poll("q", answers(), false).toString())
			.isCustomAnswerAllowed());
	}

	@Test
	public void responseCarriesTheAnswer() throws Exception
	{
		Poll poll = new Poll("Meet?", answers(), false);
		PollHelper h = new PollHelper(poll.toString());
		assertEquals("Tuesday & later", poll.parseAnswer(h.createResponse("Tuesday & later")));
		// A bare answer that does not start with <pollresponse is taken as the answer text itself.
		assertEquals("Monday", poll.parseAnswer("Monday"));
	}

	@Test
	public void customAnswerOnlyWhenAllowed() throws Exception
	{
		Poll open = new Poll("Meet?", answers(), true);
		assertEquals("Friday",
			open.parseAnswer(new PollHelper(open.toString()).createResponse("Friday")));
		Poll closed = new Poll("Meet?", answers(), false);
		try
		{
			// Friday is not offered, so the poll without custom answers throws
			// CollaborationException.
			closed.parseAnswer(new PollHelper(closed.toString()).createResponse("Friday"));
			fail("custom answer accepted");
		}
		catch (CollaborationException e)
		{
		}
	}
}
