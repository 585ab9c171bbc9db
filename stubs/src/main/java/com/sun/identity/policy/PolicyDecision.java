// Stand-in for the identity SDK's policy decision: action name -> ActionDecision.
package com.sun.identity.policy;

import java.util.HashMap;
import java.util.Map;

public class PolicyDecision {
    final Map<String, ActionDecision> decisions = new HashMap<String, ActionDecision>();

    public Map getActionDecisions() {
        return decisions;
    }
}
