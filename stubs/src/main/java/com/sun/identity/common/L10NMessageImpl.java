// Stand-in for the identity SDK's localisable exception base (its message is the plain text).
package com.sun.identity.common;

public class L10NMessageImpl extends Exception {
    public L10NMessageImpl(String msg) {
        super(msg);
    }
}
