package com.meltatra.im.net;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A user's presence access list. With default true everyone is allowed and the entries are denied; with default
 * false only the entries are allowed.
 */
public class BooleanAccessControlList implements Serializable {
    private boolean defaultAccess = true;
    private Vector entries = new Vector();

    public void setDefault(boolean access) {
        defaultAccess = access;
    }

    public boolean getDefault() {
        return defaultAccess;
    }

    public void add(iIMPrincipal p) {
        // A principal already present (by equals) is not added again.
        if (!entries.contains(p)) {
            entries.addElement(p);
        }
    }

    public void removeAll() {
        entries.removeAllElements();
    }

    /** The entries (iIMPrincipal), in insertion order. */
    public Enumeration entries() {
        // Enumerates a copy of the entries, so entries added or removed later do not affect the
        // caller.
        return ((Vector) entries.clone()).elements();
    }
}
