package com.meltatra.im.net;

import java.net.InetAddress;
import java.util.Properties;

/**
 * A session opened by a MultiplexSocketFactory for one client of a gateway; used like any ConnectionFactory.
 */
public class MultiplexConnectionFactory extends ConnectionFactory {
    /**
     * Kept only for toString; the session itself is set up from props like any other factory.
     */
    private final InetAddress clientHost;
    private final int clientPort;

    MultiplexConnectionFactory(Properties props, InetAddress clientHost, int clientPort) {
        super(props);
        this.clientHost = clientHost;
        this.clientPort = clientPort;
    }

    public String toString() {
        return "channel for " + clientHost + ":" + clientPort;
    }
}
