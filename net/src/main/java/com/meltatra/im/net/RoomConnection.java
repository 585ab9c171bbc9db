package com.meltatra.im.net;

/**
 * The connection to a room.
 */
public interface RoomConnection extends Connection {
}
