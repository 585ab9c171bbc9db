package com.meltatra.im.net;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A user or group known to the server. The UID is name@domain (the name alone when there is no domain).
 * Attributes map a name to a String or to a Set of values.
 */
public class iIMPrincipal implements Serializable {
    protected String name;
    /**
     * Named server but holds the domain passed to the constructor.
     */
    protected String server;
    protected String displayName;
    protected String distinguishedName;
    protected Map attributes = new HashMap();

    public iIMPrincipal(String name, String domain, String displayName) {
        this.name = name;
        this.server = domain;
        this.displayName = displayName;
    }

    /**
     * Name "ann" with domain "srv" gives "ann@srv"; a null domain gives "ann".
     */
    public String getUID() {
        return server == null ? name : name + "@" + server;
    }

    public String getName() {
        return name;
    }

    /**
     * Falls back to the name, so this is null only when the name is.
     */
    public String getDisplayName() {
        return displayName == null ? name : displayName;
    }

    public String getServer() {
        return server;
    }

    public String getDistinguishedName() {
        return distinguishedName;
    }

    public void setDistinguishedName(String dn) {
        distinguishedName = dn;
    }

    public String getAttribute(String attr) {
        return getSingleStringValue(attr);
    }

    /**
     * Returns the live map, so changes made through it change this principal.
     */
    public Map getAttributes() {
        return attributes;
    }

    public void setAllAttributes(Map attrs) {
        // Takes a shallow copy, so later changes to the caller's map do not leak in, though Set
        // values stay shared. A null map gives an empty one.
        attributes = attrs == null ? new HashMap() : new HashMap(attrs);
    }

    /** The value of a single-valued attribute, or the first of a multi-valued one; null when absent. */
    public String getSingleStringValue(String attr) {
        Object o = attributes.get(attr);
        // For a Set, which value comes "first" depends on the set's iteration order; an empty
        // collection gives null.
        if (o instanceof Collection) {
            Iterator i = ((Collection) o).iterator();
            o = i.hasNext() ? i.next() : null;
        }
        return o == null ? null : o.toString();
    }

    public boolean equals(Object o) {
        // The class must match too, so a group and a user with the same UID are not equal.
        return o != null && o.getClass() == getClass() && getUID().equals(((iIMPrincipal) o).getUID());
    }

    public int hashCode() {
        return getUID().hashCode();
    }

    public String toString() {
        return getUID();
    }
}
