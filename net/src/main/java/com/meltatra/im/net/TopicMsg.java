package com.meltatra.im.net;

/**
 * A message posted to a topic; the server keeps it for the topic's subscribers.
 */
public class TopicMsg extends Message {
}
