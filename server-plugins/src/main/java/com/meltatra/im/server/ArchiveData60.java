/*
 * Holds the state of one archived item: the constructor stamps its start and last-modified times,
 * derives an id and category from the type and address, then builds the search URL and initial
 * keywords from that id. The remaining text, link, access and flag fields are left for other code
 * to fill and read.
 */
package com.meltatra.im.server;

import java.util.LinkedList;

class ArchiveData60 {

	// types
	final static int ALERT = 0;

	final static int CHAT = 1;

	final static int CONFERENCE = 2;

	final static int POLL = 3;

	final static int NEWS = 4;

	final static int POLL_REPLY = 5;

	String URL;

	String address;

	StringBuffer title = new StringBuffer();

	StringBuffer description = new StringBuffer();

	StringBuffer full_text = new StringBuffer();

	StringBuffer keywords;

	String category;

	String id; // address.starttime

	String back;

	String next;

	LinkedList readacl = new LinkedList();

	boolean dirty = false;

	boolean remove = false;

	int TYPE;

	long startTime;

	long lastModified;

	String previous = "";

	String access = "";

	boolean has_data = false;

	boolean deny_access = false;

	boolean renew_access = false;

	int numParticipants = 0;

	ArchiveData60(String address, int type) {
		startTime = System.currentTimeMillis();
		// lastModified starts equal to startTime, so a new item reads as unmodified since
		// creation.
		lastModified = startTime;
		this.address = address;
		TYPE = type;

		// Alert, poll and news ids omit the time, so items for the same address share one id;
		// chat, conference and poll-reply ids append it, e.g. address "room" at time 1000 gives
		// "room.1000". Poll replies reuse the poll category.
		switch (TYPE) {
		case ArchiveData60.ALERT:
			id = "Alert." + address;
			category = IMPSArchive60.ALERT_CATEGORYNAME;
			break;
		case ArchiveData60.CHAT:
			id = address + "." + startTime; 
			category = IMPSArchive60.CHAT_CATEGORYNAME;
			break;
		case ArchiveData60.CONFERENCE:
			id = address + "." + startTime; 
			category = IMPSArchive60.CONFERENCE_CATEGORYNAME;
			break;
		case ArchiveData60.POLL:
			id = "Poll." + address;
			category = IMPSArchive60.POLL_CATEGORYNAME;
			break;
		case ArchiveData60.NEWS:
			id = "News." + address;
			category = IMPSArchive60.NEWS_CATEGORYNAME;
			break;
		case ArchiveData60.POLL_REPLY:
			id = "Poll.Reply." + address + "." + startTime;
			category = IMPSArchive60.POLL_CATEGORYNAME; 
			break;
		}

		URL = IMPSArchive60.SEARCH_SERVLET + "&scope=" + id;
		keywords = new StringBuffer(id);
	}

}
