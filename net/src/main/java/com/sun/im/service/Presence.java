/*
 * Builds a presence document for one entity from PresenceTuples added in order, writing every
 * value through Xml.escape so that PresenceHelper can parse it back.
 */
package com.sun.im.service;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Writes a presence document:
 * <pre>
 * &lt;presence entity="bob@example.com"&gt;
 *   &lt;tuple id="bob@example.com"&gt;&lt;status&gt;OPEN&lt;/status&gt;&lt;note&gt;...&lt;/note&gt;&lt;/tuple&gt;
 * &lt;/presence&gt;
 * </pre>
 * PresenceHelper reads it back.
 */
public class Presence
{
	private String _entity;
	private ArrayList _tuples = new ArrayList();

	public Presence(String destination)
	{
		_entity = destination;
	}

	public void addTuple(PresenceTuple tuple)
	{
		_tuples.add(tuple);
	}

	/** the presence document */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<presence entity=\"").append(Xml.escape(_entity)).append("\">");
		for (Iterator i = _tuples.iterator(); i.hasNext();)
		{
			PresenceTuple t = (PresenceTuple) i.next();
			// Each tuple's id comes from its own destination, read straight from the
			// package-private field, not from the document's entity.
			sb.append("<tuple id=\"").append(Xml.escape(t._destination)).append("\">");
			// A null status writes no status element, and PresenceHelper then leaves that tuple's
			// status null.
			if (t._status != null)
			{
				sb.append("<status>").append(Xml.escape(t._status)).append("</status>");
			}
			for (Iterator n = t._notes.iterator(); n.hasNext();)
			{
				sb.append("<note>").append(Xml.escape((String) n.next())).append("</note>");
			}
			sb.append("</tuple>");
		}
		sb.append("</presence>");
		return sb.toString();
	}
}
