package com.meltatra.im.net;

/**
 * The connection to a room.
 */
class RoomConnectionImpl extends DestinationConnection implements RoomConnection {

    /**
     * All behaviour comes from DestinationConnection; this class adds only the RoomConnection
     * type.
     */
    RoomConnectionImpl(ConnectionFactory factory, Destination room) {
        super(factory, room);
    }
}
