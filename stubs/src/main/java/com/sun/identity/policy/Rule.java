// Stand-in for the identity SDK's policy rule: for one service and resource, values of the service's actions.
package com.sun.identity.policy;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Rule {
    private final String name;
    private final String service;
    private final String resource;
    private final Map<String, Set<String>> actionValues;

    public Rule(String name, String service, String resource, Map<String, Set<String>> actionValues) {
        this.name = name;
        this.service = service;
        this.resource = resource;
        this.actionValues = new HashMap<String, Set<String>>(actionValues);
    }

    public String getName() {
        return name;
    }

    public String getServiceTypeName() {
        return service;
    }

    public String getResourceName() {
        return resource;
    }

    /** action name -> Set of values */
    public Map getActionValues() {
        return new HashMap<String, Set<String>>(actionValues);
    }
}
