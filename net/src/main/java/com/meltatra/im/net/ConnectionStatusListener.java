package com.meltatra.im.net;

/**
 * Told when the factory's link to the server is lost.
 */
public interface ConnectionStatusListener {
    void connectionLost(ConnectionEvent e);

    /**
     * Implementations receive both this notice and connectionLost, each with a ConnectionEvent.
     */
    void updateAvailable(ConnectionEvent e);
}
