// Stand-in for the access-manager SDK's directory object: reads the attributes of an entry of AMDirectory.
package com.meltatra.am.sdk;

import com.meltatra.sso.SSOException;
import com.meltatra.sso.SSOToken;
import com.meltatra.sso.SSOTokenManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AMObject {
    final AMDirectory.Entry entry;
    private final SSOToken token;

    AMObject(AMDirectory.Entry entry, SSOToken token) {
        this.entry = entry;
        this.token = token;
    }

    void check() throws SSOException {
        if (!SSOTokenManager.getInstance().isValidToken(token)) throw new SSOException("session is no longer valid");
    }

    public String getDN() {
        return entry.dn;
    }

    public String getOrganizationDN() throws AMException, SSOException {
        check();
        return AMDirectory.organizationOf(entry.dn);
    }

    /** The values, or null when the entry has none. */
    public Set getAttribute(String name) throws AMException, SSOException {
        check();
        synchronized (AMDirectory.class) {
            Set<String> v = entry.attrs.get(name);
            return v == null ? null : new HashSet<String>(v);
        }
    }

    /** name -> Set of values, for the names the entry has. */
    public Map getAttributes(Set names) throws AMException, SSOException {
        Map<String, Set> m = new HashMap<String, Set>();
        for (Iterator i = names.iterator(); i.hasNext();) {
            String n = (String) i.next();
            Set v = getAttribute(n);
            if (v != null) m.put(n, v);
        }
        return m;
    }

    /** The first value, or "" when none. */
    public String getStringAttribute(String name) throws AMException, SSOException {
        String v = AMDirectory.first(getAttribute(name));
        return v == null ? "" : v;
    }
}
