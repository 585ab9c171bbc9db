/*
 * Links one destination to its factory. start and stop send requests through the factory's call(),
 * and the factory's dispatch thread calls the fire methods to pass pushed messages, deletions and
 * room user changes to this connection's listeners. The started flag is what the dispatcher checks
 * before delivering anything, so it decides whether pushes reach the listeners at all.
 */
package com.meltatra.im.net;

import com.sun.im.service.CollaborationException;

import java.util.Vector;

/**
 * A factory's connection to one destination; its events come from the factory's dispatch thread.
 */
class DestinationConnection implements Connection {
    private final ConnectionFactory factory;
    private final Destination destination;
    private final Vector listeners = new Vector();
    /**
     * Read by the dispatch thread through isStarted(); it is true from just before the start
     * request until stop() or a failed start.
     */
    private boolean started;

    DestinationConnection(ConnectionFactory factory, Destination destination) {
        this.factory = factory;
        this.destination = destination;
    }

    public void start() throws CollaborationException {
        start(null);
    }

    public void start(String note) throws CollaborationException {
        // started first: the server's pushes for the destination may come before its reply
        started = true;
        try {
            factory.call("start", new Object[] {destination.getUID(), destination, note});
        } catch (CollaborationException e) {
            // A start the server refuses leaves the connection stopped, so no pushes are delivered
            // for it.
            started = false;
            throw e;
        }
    }

    public void stop() throws CollaborationException {
        // Cleared before the request, so pushes that arrive while the server handles stop are
        // already dropped; it stays false even if the request fails.
        started = false;
        factory.call("stop", new Object[] {destination.getUID()});
    }

    public boolean isStarted() {
        return started;
    }

    public Destination getDestination() {
        return destination;
    }

    public String getName() {
        return destination.getUID();
    }

    public void addChangeListener(MessageListener l) {
        // A listener added twice is still called only once per event.
        if (!listeners.contains(l)) {
            listeners.addElement(l);
        }
    }

    public void removeChangeListener(MessageListener l) {
        listeners.removeElement(l);
    }

    public void setArchive(boolean archive) {
        try {
            // Any failure, including not being connected, is swallowed, so the caller cannot tell
            // whether archiving changed.
            factory.call("setArchive", new Object[] {destination.getUID(), Boolean.valueOf(archive)});
        } catch (CollaborationException e) {
            // not connected: nothing to archive
        }
    }

    void fireAdded(MessageEvent e) {
        // A snapshot copy, so a listener can remove itself during delivery.
        Object[] ls = listeners.toArray();
        for (int i = 0; i < ls.length; i++) {
            ((MessageListener) ls[i]).messageAdded(e);
        }
    }

    void fireDeleted(MessageEvent e) {
        Object[] ls = listeners.toArray();
        for (int i = 0; i < ls.length; i++) {
            ((MessageListener) ls[i]).messageDeleted(e);
        }
    }

    void fireRoomUser(RoomUserEvent e) {
        Object[] ls = listeners.toArray();
        for (int i = 0; i < ls.length; i++) {
            // Only listeners that are RoomListeners hear room user changes; plain MessageListeners
            // are skipped.
            if (ls[i] instanceof RoomListener) {
                ((RoomListener) ls[i]).roomUserStatusChange(e);
            }
        }
    }

    public String toString() {
        return "Connection[" + destination.getUID() + (started ? ", started]" : "]");
    }
}
