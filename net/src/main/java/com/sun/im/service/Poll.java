package com.sun.im.service;

import java.util.Vector;

import org.w3c.dom.Element;

/**
 * A poll: a question, the answers offered and whether other (custom) answers are allowed. Its
 * document, see toString, is read by PollHelper.
 */
public class Poll
{
	/**
	 * Only read and changed inside the synchronized newId.
	 */
	private static long _counter;

	private String _id;
	private String _question;
	private Vector _answers;
	private boolean _allowCustom;
	/** who may read the poll once archived: "public", or only its originator */
	private String _access = "private";

	public Poll(String question, Vector answers, boolean allowCustom)
	{
		_question = question;
		// A null list becomes empty, so countAnswers and toString still work.
		_answers = answers == null ? new Vector() : answers;
		_allowCustom = allowCustom;
		_id = newId();
	}

	private static synchronized String newId()
	{
		// Time in base 36 plus a counter, so two polls made in the same millisecond still differ.
		// Example: at 36 ms the first id is "10.1".
		return Long.toString(System.currentTimeMillis(), 36) + "." + (++_counter);
	}

	public String getPollID()
	{
		return _id;
	}

	public String getQuestion()
	{
		return _question;
	}

	public int countAnswers()
	{
		return _answers.size();
	}

	public String getAnswer(int i)
	{
		Object a = _answers.elementAt(i);
		// A null entry gives a null answer, not "null".
		return a == null ? null : a.toString();
	}

	/** "public", "private" or "none" */
	public String getAccess()
	{
		return _access;
	}

	/**
	 * the answer carried by a reply: a response document made by PollHelper.createResponse, or
	 * the plain answer text
	 * @throws CollaborationException for an answer that is not offered when custom answers are
	 *   not allowed
	 */
	public String parseAnswer(String response) throws CollaborationException
	{
		String answer = response;
		// A response document is recognised by its leading "<pollresponse" after trimming; any
		// other text is taken as the answer itself.
		if (response != null && response.trim().startsWith("<pollresponse"))
		{
			// null when the document has no answer element, which the next check rejects.
			answer = PollHelper.child(Xml.parse(response), "answer");
		}
		if (answer == null)
		{
			throw new CollaborationException("The poll response has no answer");
		}
		// Exact, case-sensitive match by equals; with custom answers allowed, any answer passes.
		if (!_allowCustom && !_answers.contains(answer))
		{
			throw new CollaborationException("Not one of the answers of the poll: " + answer);
		}
		return answer;
	}

	/**
	 * the poll document:
	 * &lt;poll id=".." access=".." custom="true|false"&gt;&lt;question&gt;..&lt;/question&gt;
	 * &lt;answer&gt;..&lt;/answer&gt;...&lt;/poll&gt;
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		// custom is written as "true" or "false", which PollHelper reads ignoring case and blanks.
		sb.append("<poll id=\"").append(Xml.escape(_id)).append("\" access=\"")
			.append(Xml.escape(_access)).append("\" custom=\"").append(_allowCustom)
			.append("\">");
		sb.append("<question>").append(Xml.escape(_question)).append("</question>");
		for (int i = 0; i < countAnswers(); i++)
		{
			sb.append("<answer>").append(Xml.escape(getAnswer(i))).append("</answer>");
		}
		sb.append("</poll>");
		return sb.toString();
	}
}
