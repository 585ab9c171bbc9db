package com.meltatra.im.net;

import com.sun.im.service.CollaborationException;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Properties;

/**
 * Opens sessions to the server on behalf of clients that a gateway serves, one channel per client.
 */
public class MultiplexSocketFactory {

    /**
     * A channel (not yet connected) for the client at clientHost:clientPort, with the net properties of
     * ConnectionFactory.
     */
    public MultiplexConnectionFactory createChannel(InetAddress clientHost, int clientPort, Properties props)
            throws CollaborationException, IOException {
        // Only creates the object; nothing is opened until the caller connects it, so no
        // IOException arises here.
        return new MultiplexConnectionFactory(props, clientHost, clientPort);
    }
}
