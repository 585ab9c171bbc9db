package com.meltatra.im.net;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * A user; the UID is name@domain.
 */
public class iIMUser extends iIMPrincipal {

    public iIMUser(String name, String domain, String displayName) {
        super(name, domain, displayName);
    }

    public iIMUser(String name, String domain, String displayName, String mail) {
        super(name, domain, displayName);
        // A null mail leaves the attribute unset rather than storing null.
        if (mail != null) {
            attributes.put("mail", mail);
        }
    }

    /** The values of an attribute as a Set (the stored one when it is a Set); null when absent. */
    public Set getValueSet(String attr) {
        Object o = attributes.get(attr);
        // A stored Set is returned itself, so changes to it change the attribute. Any other value
        // is copied into a new Set.
        if (o == null || o instanceof Set) {
            return (Set) o;
        }
        Set s = new HashSet();
        if (o instanceof Collection) {
            s.addAll((Collection) o);
        } else {
            s.add(o);
        }
        return s;
    }

    /** Sets an attribute to a String or a Set of values; null removes it. */
    public void setAttribute(String attr, Object value) {
        if (value == null) {
            attributes.remove(attr);
        } else {
            attributes.put(attr, value);
        }
    }
}
