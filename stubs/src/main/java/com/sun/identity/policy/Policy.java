// Stand-in for the identity SDK's policy: named rules, and named subjects of a type with their DNs.
package com.sun.identity.policy;

import com.sun.identity.policy.interfaces.Subject;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class Policy {
    /** A subject whose values are DNs; of the type AuthenticatedUsers it applies to every signed-in user. */
    static class TypedSubject implements Subject {
        final String type;
        final Set<String> values;

        TypedSubject(String type, Set<String> values) {
            this.type = type;
            this.values = new HashSet<String>(values);
        }

        public Set getValues() {
            return new HashSet<String>(values);
        }
    }

    private final String name;
    private final Map<String, Rule> rules = new LinkedHashMap<String, Rule>();
    private final Map<String, TypedSubject> subjects = new LinkedHashMap<String, TypedSubject>();

    public Policy(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addRule(Rule r) {
        rules.put(r.getName(), r);
    }

    public void addSubject(String subjectName, String type, Set<String> dns) {
        subjects.put(subjectName, new TypedSubject(type, dns));
    }

    /** The rule, or null when the policy has none of that name. */
    public Rule getRule(String ruleName) {
        return rules.get(ruleName);
    }

    Collection<Rule> getRules() {
        return rules.values();
    }

    public Set getSubjectNames() {
        return new HashSet<String>(subjects.keySet());
    }

    public Subject getSubject(String subjectName) {
        return subjects.get(subjectName);
    }

    /** Whether a subject takes in one of the DNs the user stands for. */
    boolean appliesTo(Set<String> memberships) {
        for (TypedSubject s : subjects.values()) {
            if (s.type.equals("AuthenticatedUsers")) return true;
            for (String dn : s.values) {
                if (memberships.contains(com.meltatra.am.sdk.AMDirectory.normalize(dn))) return true;
            }
        }
        return false;
    }
}
