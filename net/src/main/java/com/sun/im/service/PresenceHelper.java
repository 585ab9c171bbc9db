package com.sun.im.service;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads a presence document written by Presence.
 */
public class PresenceHelper
{
	private ArrayList _tuples = new ArrayList();

	/**
	 * @throws CollaborationException if the text is not a presence document with a tuple
	 */
	public PresenceHelper(String presenceInfo) throws CollaborationException
	{
		Element root = Xml.parse(presenceInfo);
		if (!root.getTagName().equals("presence"))
		{
			throw new CollaborationException("Not a presence document: " + root.getTagName());
		}
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element && ((Element) n).getTagName().equals("tuple"))
			{
				_tuples.add(readTuple((Element) n));
			}
		}
		// A document without a tuple is rejected, so getTuples is never empty.
		if (_tuples.isEmpty())
		{
			throw new CollaborationException("The presence document has no tuple");
		}
	}

	private static PresenceTuple readTuple(Element e)
	{
		// A missing id reads as "".
		PresenceTuple t = new PresenceTuple(e.getAttribute("id"));
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (!(n instanceof Element))
			{
				continue;
			}
			Element c = (Element) n;
			if (c.getTagName().equals("status"))
			{
				// Status is trimmed but notes are not; with several status elements the last one
				// wins.
				t.setStatus(Xml.text(c).trim());
			}
			else if (c.getTagName().equals("note"))
			{
				t.addNote(Xml.text(c));
			}
		}
		return t;
	}

	/** the PresenceTuples of the document, in document order */
	public Collection getTuples()
	{
		// The list itself, so changes made by a caller show here too.
		return _tuples;
	}
}
