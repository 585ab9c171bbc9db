/*
 * Collects ConferenceEventTuple objects and renders them as the one XML document that
 * ConferenceListener.onEvent receives, passing each destination and status through Xml.escape.
 */
package com.sun.im.service;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * writes conference events as the document handed to ConferenceListener.onEvent
 */
public class ConferenceEventHelper
{
	/**
	 * Tuples in the order they were added; duplicates are kept and written once each.
	 */
	private ArrayList _tuples = new ArrayList();

	public ConferenceEventHelper()
	{
	}

	public void addTuple(ConferenceEventTuple tuple)
	{
		_tuples.add(tuple);
	}

	/**
	 * &lt;conference-events&gt;&lt;event destination="uid" status="on"/&gt;...&lt;/conference-events&gt;
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer("<conference-events>");
		// With one tuple for "bob" with status "on", the result is <conference-events><event
		// destination="bob" status="on"/></conference-events>. With none, only the empty outer
		// element is written.
		for (Iterator i = _tuples.iterator(); i.hasNext();)
		{
			ConferenceEventTuple t = (ConferenceEventTuple) i.next();
			sb.append("<event destination=\"").append(Xml.escape(t.destination))
				.append("\" status=\"").append(Xml.escape(t.status)).append("\"/>");
		}
		sb.append("</conference-events>");
		return sb.toString();
	}
}
