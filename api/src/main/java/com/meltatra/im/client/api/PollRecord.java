package com.meltatra.im.client.api;

import com.sun.im.service.PollHelper;

/**
 * Sender-side state of a poll sent by iIMSession.sendMessage:
 * the poll helper and the number of replies still expected.
 */
class PollRecord
{
	PollHelper helper;
	/**
	 * Starts at the recipient count. getPollHelper decrements it once per poll reply.
	 */
	int refCount;
}
