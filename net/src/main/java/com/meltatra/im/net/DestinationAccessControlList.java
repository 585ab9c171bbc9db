package com.meltatra.im.net;

import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Access levels to a destination: a default plus one level per principal. Levels: 1 none, 2 read, 6 write,
 * 14 manage; 0 means no entry.
 */
public class DestinationAccessControlList implements Serializable {
    /**
     * Without a setDefault call, principals with no entry get level 6, which is write.
     */
    private int defaultAccess = 6;
    private Map entries = new LinkedHashMap();

    public void setDefault(int access) {
        defaultAccess = access;
    }

    public int getDefault() {
        return defaultAccess;
    }

    /**
     * Replaces any earlier level for p. Keys match by UID and class, so a group and a user with
     * the same UID are separate entries.
     */
    public void add(iIMPrincipal p, int level) {
        entries.put(p, new Integer(level));
    }

    public void remove(iIMPrincipal p) {
        entries.remove(p);
    }

    /** The principal's own level, or 0 when it has no entry. */
    public int getAccess(iIMPrincipal p) {
        Integer level = (Integer) entries.get(p);
        return level == null ? 0 : level.intValue();
    }

    /** The principals with an entry, in insertion order. */
    public Enumeration entries() {
        // Enumerates a copy of the keys, so a later add or remove does not disturb an enumeration
        // already handed out.
        return Collections.enumeration(new java.util.ArrayList(entries.keySet()));
    }
}
