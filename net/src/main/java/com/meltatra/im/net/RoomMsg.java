package com.meltatra.im.net;

/**
 * A message to the members of a room.
 */
public class RoomMsg extends Message {
}
