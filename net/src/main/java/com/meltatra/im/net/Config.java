package com.meltatra.im.net;

import java.io.Serializable;
import java.util.Properties;

/**
 * What login() returns: the logged-in user, his queues, rooms and topics, the home server and the other servers,
 * and his stored settings.
 */
public class Config implements Serializable {
    /**
     * getCurrentUser returns this user once login has stored this config.
     */
    public iIMUser me;
    public iIMUser currentUser;
    public iIMQueue[] queues;
    public Room[] rooms;
    public Topic[] topics;
    public String server;
    public String[] servers;
    /**
     * The user's stored settings.
     */
    public Properties userSettings;
}
