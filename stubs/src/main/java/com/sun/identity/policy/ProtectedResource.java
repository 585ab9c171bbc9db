// Stand-in for the identity SDK's protected resource (a resource that some policy rule names).
package com.sun.identity.policy;

public class ProtectedResource {
    private final String name;

    ProtectedResource(String name) {
        this.name = name;
    }

    public String getResourceName() {
        return name;
    }

    public boolean equals(Object o) {
        return o instanceof ProtectedResource && ((ProtectedResource) o).name.equals(name);
    }

    public int hashCode() {
        return name.hashCode();
    }
}
