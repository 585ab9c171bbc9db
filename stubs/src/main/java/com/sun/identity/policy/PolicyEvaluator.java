// Stand-in for the identity SDK's policy evaluator of one service: evaluates the rules of that service in the
// AMDirectory policies whose subjects take in the token's user (its DN, one of its roles or organisations).
// Conditions are not modelled.
package com.sun.identity.policy;

import com.meltatra.am.sdk.AMDirectory;
import com.meltatra.sso.SSOException;
import com.meltatra.sso.SSOToken;
import com.meltatra.sso.SSOTokenManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PolicyEvaluator {
    /** The resource name that stands for every resource of the service. */
    static final String ALL_RESOURCES = "---ALL_RESOURCES---";

    private final String service;

    public PolicyEvaluator(String service) throws SSOException, PolicyException {
        this.service = service;
    }

    private List<Rule> rules(SSOToken token, String resource) throws SSOException {
        if (!SSOTokenManager.getInstance().isValidToken(token)) throw new SSOException("session is not valid");
        Set<String> memberships = AMDirectory.memberships(token.getPrincipal().getName());
        List<Rule> l = new ArrayList<Rule>();
        for (Policy p : AMDirectory.getPolicies()) {
            if (!p.appliesTo(memberships)) continue;
            for (Rule r : p.getRules()) {
                if (r.getServiceTypeName().equals(service)
                        && (resource.equals(ALL_RESOURCES) || r.getResourceName().equals(resource))) {
                    l.add(r);
                }
            }
        }
        return l;
    }

    public Set getProtectedResourcesIgnoreConditions(SSOToken token, String resource) throws SSOException, PolicyException {
        Set<ProtectedResource> s = new HashSet<ProtectedResource>();
        for (Rule r : rules(token, resource)) s.add(new ProtectedResource(r.getResourceName()));
        return s;
    }

    /** The values of the named actions for the resource, from every rule that applies. */
    public PolicyDecision getPolicyDecision(SSOToken token, String resource, Set actionNames, Map env)
            throws SSOException, PolicyException {
        PolicyDecision d = new PolicyDecision();
        for (Rule r : rules(token, resource)) {
            Map values = r.getActionValues();
            for (Iterator i = actionNames.iterator(); i.hasNext();) {
                String a = (String) i.next();
                if (!values.containsKey(a)) continue;
                ActionDecision ad = d.decisions.get(a);
                if (ad == null) d.decisions.put(a, ad = new ActionDecision(a));
                ad.add((Set<String>) values.get(a));
            }
        }
        return d;
    }
}
