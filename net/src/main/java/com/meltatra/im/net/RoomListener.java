package com.meltatra.im.net;

/**
 * Receives a room's messages and its users' comings and goings.
 */
public interface RoomListener extends MessageListener {
    void roomStarted();

    /**
     * Only RoomListeners get this; DestinationConnection skips plain MessageListeners.
     */
    void roomUserStatusChange(RoomUserEvent e);
}
