package com.sun.im.service;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads a poll document (see Poll.toString) and writes the responses to it.
 */
public class PollHelper
{
	private String _id;
	private String _question;
	private ArrayList _answers = new ArrayList();
	private boolean _allowCustom;

	/**
	 * @throws CollaborationException if the text is not a poll document
	 */
	public PollHelper(String poll) throws CollaborationException
	{
		// A null or malformed document already throws here.
		Element root = Xml.parse(poll);
		if (!root.getTagName().equals("poll"))
		{
			throw new CollaborationException("Not a poll document: " + root.getTagName());
		}
		// A missing attribute reads as "", not null, so createResponse then writes no id.
		_id = root.getAttribute("id");
		// A missing custom attribute reads as "", so custom answers count as not allowed.
		_allowCustom = "true".equalsIgnoreCase(root.getAttribute("custom").trim());
		// null when the poll has no question element.
		_question = child(root, "question");
		// Answers are kept in document order; only direct children of the root count.
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element && ((Element) n).getTagName().equals("answer"))
			{
				_answers.add(Xml.text((Element) n));
			}
		}
	}

	/** the text of the first child element with the given name, or null */
	static String child(Element e, String name)
	{
		// Looks only at direct children, not deeper descendants.
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element && ((Element) n).getTagName().equals(name))
			{
				return Xml.text((Element) n);
			}
		}
		return null;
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
		return (String) _answers.get(i);
	}

	public boolean isCustomAnswerAllowed()
	{
		return _allowCustom;
	}

	/**
	 * the response document for an answer:
	 * &lt;pollresponse id=".."&gt;&lt;answer&gt;..&lt;/answer&gt;&lt;/pollresponse&gt;
	 */
	public String createResponse(String answer)
	{
		StringBuffer sb = new StringBuffer("<pollresponse");
		// The id attribute is left out when the poll had none.
		if (_id != null && _id.length() > 0)
		{
			sb.append(" id=\"").append(Xml.escape(_id)).append("\"");
		}
		sb.append("><answer>").append(Xml.escape(answer)).append("</answer></pollresponse>");
		return sb.toString();
	}
}
