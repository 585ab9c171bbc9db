// Stand-in for the access manager's identity store: a small in-memory directory of organisations, users (with their
// passwords), roles, service schemas and policies. A run or test fills it; the SDK stand-ins read it.
package com.meltatra.am.sdk;

import com.sun.identity.policy.Policy;
import com.sun.identity.sm.SchemaType;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class AMDirectory {
    static final int USER = 1, ROLE = 2, ORGANIZATION = 3;

    static class Entry {
        final String dn;
        final int type;
        final String password;
        final Map<String, Set<String>> attrs = new TreeMap<String, Set<String>>(String.CASE_INSENSITIVE_ORDER);
        /** normalized DN -> DN as given */
        final Map<String, String> members = new LinkedHashMap<String, String>();

        Entry(String dn, int type, String password) {
            this.dn = dn;
            this.type = type;
            this.password = password;
        }
    }

    private static final Map<String, Entry> entries = new LinkedHashMap<String, Entry>();
    private static final Map<String, Set<String>> schemas = new HashMap<String, Set<String>>();
    private static final Map<String, Policy> policies = new HashMap<String, Policy>();

    /** Empties the directory. */
    public static synchronized void clear() {
        entries.clear();
        schemas.clear();
        policies.clear();
    }

    /** An organisation whose preferred domain (sunPreferredDomain) is the given one. */
    public static synchronized void addOrganization(String dn, String domain) {
        Entry e = new Entry(dn, ORGANIZATION, null);
        e.attrs.put("sunPreferredDomain", new HashSet<String>(Collections.singleton(domain)));
        entries.put(normalize(dn), e);
    }

    /** A user with a password and single-valued attributes (e.g. uid, cn, mail). */
    public static synchronized void addUser(String dn, String password, Map<String, String> attrs) {
        Entry e = new Entry(dn, USER, password);
        for (Map.Entry<String, String> a : attrs.entrySet()) {
            e.attrs.put(a.getKey(), new HashSet<String>(Collections.singleton(a.getValue())));
        }
        entries.put(normalize(dn), e);
    }

    /** A role (named by its first RDN value) held by the given users. */
    public static synchronized void addRole(String dn, String... userDNs) {
        Entry e = new Entry(dn, ROLE, null);
        for (String u : userDNs) e.members.put(normalize(u), u);
        entries.put(normalize(dn), e);
    }

    /** The attribute names of one schema type of a service. */
    public static synchronized void addServiceSchema(String service, SchemaType type, Set<String> names) {
        schemas.put(service + "/" + type, new HashSet<String>(names));
    }

    public static synchronized void addPolicy(Policy p) {
        policies.put(p.getName(), p);
    }

    public static synchronized Policy getPolicy(String name) {
        return policies.get(name);
    }

    public static synchronized Set<Policy> getPolicies() {
        return new HashSet<Policy>(policies.values());
    }

    /** Whether the service has any schema. */
    public static synchronized boolean hasService(String service) {
        for (String k : schemas.keySet()) {
            if (k.startsWith(service + "/")) return true;
        }
        return false;
    }

    /** The attribute names of the schema type of the service (a copy, empty when none). */
    public static synchronized Set<String> getSchema(String service, SchemaType type) {
        Set<String> s = schemas.get(service + "/" + type);
        return s == null ? new HashSet<String>() : new HashSet<String>(s);
    }

    /** The DN of the user whose password matches, or null; with orgDN, the user must be under it with that uid. */
    public static synchronized String authenticate(String orgDN, String name, String password) {
        for (Entry e : entries.values()) {
            if (e.type != USER || e.password == null || !e.password.equals(password)) continue;
            if (orgDN == null ? normalize(e.dn).equals(normalize(name))
                    : isUnder(e.dn, orgDN) && name.equals(first(e.attrs.get("uid")))) {
                return e.dn;
            }
        }
        return null;
    }

    /** The DNs a user stands for in policy subjects: its own, its roles' and its organisations'. */
    public static synchronized Set<String> memberships(String userDN) {
        Set<String> s = new HashSet<String>();
        s.add(normalize(userDN));
        for (Entry e : entries.values()) {
            if ((e.type == ROLE && e.members.containsKey(normalize(userDN))) || (e.type == ORGANIZATION && isUnder(userDN, e.dn))) {
                s.add(normalize(e.dn));
            }
        }
        return s;
    }

    static synchronized Entry get(String dn, int type) throws AMException {
        Entry e = dn == null ? null : entries.get(normalize(dn));
        if (e == null || e.type != type) throw new AMException("no such entry: " + dn);
        return e;
    }

    static synchronized Set<String> find(int type, String parentDN, boolean oneLevel, String domain, String member) {
        Set<String> s = new HashSet<String>();
        for (Entry e : entries.values()) {
            if (e.type != type) continue;
            if (parentDN != null && !(oneLevel ? normalize(parentOf(e.dn)).equals(normalize(parentDN)) : isUnder(e.dn, parentDN))) continue;
            if (domain != null && !domain.equalsIgnoreCase(first(e.attrs.get("sunPreferredDomain")))) continue;
            if (member != null && !e.members.containsKey(normalize(member))) continue;
            s.add(e.dn);
        }
        return s;
    }

    /** The nearest organisation above the DN, or "" when none. */
    static synchronized String organizationOf(String dn) {
        for (String p = parentOf(dn); p.length() > 0; p = parentOf(p)) {
            Entry e = entries.get(normalize(p));
            if (e != null && e.type == ORGANIZATION) return e.dn;
        }
        return "";
    }

    static String first(Set<String> values) {
        return values == null || values.isEmpty() ? null : values.iterator().next();
    }

    static String parentOf(String dn) {
        int i = dn.indexOf(',');
        return i < 0 ? "" : dn.substring(i + 1).trim();
    }

    static boolean isUnder(String dn, String parentDN) {
        return normalize(dn).endsWith("," + normalize(parentDN));
    }

    public static String normalize(String dn) {
        return dn.toLowerCase().replaceAll("\\s*([,=])\\s*", "$1").trim();
    }
}
