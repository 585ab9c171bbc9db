package com.meltatra.im.net;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * A place messages are sent to: a user's queue, a room or a topic. Destinations are equal when their UIDs are.
 */
public abstract class Destination implements Serializable {
    protected String name;
    protected String location;
    /**
     * Hashtable rejects null values, so setProperty removes the key instead of storing null.
     */
    private Hashtable properties = new Hashtable();

    protected Destination(String name, String location) {
        this.name = name;
        this.location = location;
    }

    /** The unique id, used as a key everywhere. */
    public abstract String getUID();

    public String getName() {
        return name;
    }

    /** The server (domain) the destination lives on. */
    public String getLocation() {
        return location;
    }

    /**
     * With name "lobby" and location "srv" this gives "lobby@srv"; a null location gives "lobby"
     * alone.
     */
    public String getFQName() {
        return location == null ? name : name + "@" + location;
    }

    public String getProperty(String key) {
        return (String) properties.get(key);
    }

    /** Sets a property; ConnectionFactory.saveDestinationProperties stores them on the server. */
    public void setProperty(String key, String value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.put(key, value);
        }
    }

    /**
     * The concrete class must match as well, so a subclass instance never equals its parent's,
     * whatever the UIDs.
     */
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && getUID().equals(((Destination) o).getUID());
    }

    /**
     * Built from the UID, the same value equals compares, so equal destinations share a hash
     * bucket.
     */
    public int hashCode() {
        return getUID().hashCode();
    }

    public String toString() {
        return getUID();
    }
}
