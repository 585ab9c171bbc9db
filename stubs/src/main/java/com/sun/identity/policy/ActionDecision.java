// Stand-in for the identity SDK's decision on one action: its values.
package com.sun.identity.policy;

import java.util.HashSet;
import java.util.Set;

public class ActionDecision {
    private final String name;
    private final Set<String> values = new HashSet<String>();

    ActionDecision(String name) {
        this.name = name;
    }

    public String getActionName() {
        return name;
    }

    public Set getValues() {
        return new HashSet<String>(values);
    }

    void add(Set<String> v) {
        values.addAll(v);
    }
}
