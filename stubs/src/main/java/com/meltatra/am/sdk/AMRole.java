// Stand-in for the access-manager SDK's role object.
package com.meltatra.am.sdk;

import com.meltatra.sso.SSOException;
import com.meltatra.sso.SSOToken;

import java.util.HashSet;
import java.util.Set;

public class AMRole extends AMObject {
    AMRole(AMDirectory.Entry entry, SSOToken token) {
        super(entry, token);
    }

    /** The DNs of the users holding the role . */
    public Set getUserDNs() throws AMException, SSOException {
        check();
        synchronized (AMDirectory.class) {
            return new HashSet<String>(entry.members.values());
        }
    }
}
