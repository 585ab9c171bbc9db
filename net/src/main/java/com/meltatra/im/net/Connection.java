package com.meltatra.im.net;

import com.sun.im.service.CollaborationException;

/**
 * A factory's link to one destination: once started, the destination's messages go to the listeners.
 */
public interface Connection {
    /** Joins or opens the destination. */
    void start() throws CollaborationException;

    /** Joins with a note that the other members see (RoomUserEvent.getNote). */
    void start(String note) throws CollaborationException;

    void stop() throws CollaborationException;

    boolean isStarted();

    Destination getDestination();

    String getName();

    /**
     * The listener receives the destination's messages only while the connection is started.
     * Pushes that arrive for a connection that is not started are dropped.
     */
    void addChangeListener(MessageListener l);

    void removeChangeListener(MessageListener l);

    /** Turns the server's archiving of this conversation on or off. */
    void setArchive(boolean archive);
}
