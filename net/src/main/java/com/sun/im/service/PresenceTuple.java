package com.sun.im.service;

import java.util.ArrayList;

/**
 * The presence of one presentity: a status ("OPEN", "CLOSED", "AWAY", "IDLE", "BUSY",
 * "FORWARDED") and notes.
 */
public class PresenceTuple
{
	/**
	 * Package access, so Presence writes these without getters.
	 */
	String _destination;
	String _status;
	ArrayList _notes = new ArrayList();

	public PresenceTuple(String destination)
	{
		_destination = destination;
	}

	public void setStatus(String status)
	{
		_status = status;
	}

	public String getStatus()
	{
		return _status;
	}

	/** add a note; a null note is not kept */
	public void addNote(String note)
	{
		if (note != null)
		{
			_notes.add(note);
		}
	}

	/** the first note, or null */
	public String getNote()
	{
		// Only the first note, though several may be kept.
		return _notes.isEmpty() ? null : (String) _notes.get(0);
	}
}
