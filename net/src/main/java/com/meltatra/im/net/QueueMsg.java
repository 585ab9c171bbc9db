package com.meltatra.im.net;

/**
 * A message to one or more users' queues.
 */
public class QueueMsg extends Message {
}
