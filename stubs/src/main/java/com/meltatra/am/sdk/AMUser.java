// Stand-in for the access-manager SDK's user object.
package com.meltatra.am.sdk;

import com.meltatra.sso.SSOException;
import com.meltatra.sso.SSOToken;

import java.util.Set;

public class AMUser extends AMObject {
    AMUser(AMDirectory.Entry entry, SSOToken token) {
        super(entry, token);
    }

    /** The DNs of the roles the user holds. */
    public Set getRoleDNs() throws AMException, SSOException {
        check();
        return AMDirectory.find(AMDirectory.ROLE, null, false, null, entry.dn);
    }
}
