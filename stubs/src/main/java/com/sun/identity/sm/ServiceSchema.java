// Stand-in for the identity SDK's schema of one type of a service.
package com.sun.identity.sm;

import java.util.HashSet;
import java.util.Set;

public class ServiceSchema {
    private final Set<String> names;

    ServiceSchema(Set<String> names) {
        this.names = names;
    }

    /** The attribute names (a copy the caller may change). */
    public Set getAttributeSchemaNames() {
        return new HashSet<String>(names);
    }
}
