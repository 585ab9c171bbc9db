// Stand-in for the access-manager SDK's organisation object.
package com.meltatra.am.sdk;

import com.meltatra.sso.SSOException;
import com.meltatra.sso.SSOToken;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class AMOrganization extends AMObject {
    AMOrganization(AMDirectory.Entry entry, SSOToken token) {
        super(entry, token);
    }

    /**
     * The DNs of the roles whose name (first RDN value) matches the pattern ('*' for any characters); level 1 looks
     * right under the organisation, any other level in its whole subtree.
     */
    public Set searchRoles(String pattern, int level) throws AMException, SSOException {
        check();
        String regex = ("\\Q" + pattern + "\\E").replace("*", "\\E.*\\Q");
        Set<String> found = new HashSet<String>();
        for (Iterator<String> i = AMDirectory.find(AMDirectory.ROLE, entry.dn, level == 1, null, null).iterator(); i.hasNext();) {
            String dn = i.next();
            String rdn = dn.split(",")[0];
            if (rdn.substring(rdn.indexOf('=') + 1).trim().matches("(?i)" + regex)) found.add(dn);
        }
        return found;
    }
}
