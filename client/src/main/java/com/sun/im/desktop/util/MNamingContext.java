package com.sun.im.desktop.util;

import java.util.Hashtable;

/**
 * Names under which the client publishes objects to its beans, e.g. "mbean.appcontext".
 */
public final class MNamingContext {
    /**
     * One table shared by the whole client. Hashtable rejects a null name or object with
     * NullPointerException.
     */
    private static Hashtable bindings = new Hashtable();

    private MNamingContext() {
    }

    /**
     * Binding a name again replaces the earlier object.
     */
    public static final void bind(String name, Object obj) {
        bindings.put(name, obj);
    }

    /**
     * Returns null for a name nothing is bound to.
     */
    public static final Object lookup(String name) {
        return bindings.get(name);
    }
}
