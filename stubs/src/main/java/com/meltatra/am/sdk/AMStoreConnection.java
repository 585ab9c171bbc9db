// Stand-in for the access-manager SDK's store connection: the entries of AMDirectory, seen under a valid sign-on
// token that this stand-in issued.
package com.meltatra.am.sdk;

import com.meltatra.sso.SSOException;
import com.meltatra.sso.SSOToken;
import com.meltatra.sso.SSOTokenManager;

import java.util.Set;

public class AMStoreConnection {
    private final SSOToken token;

    public AMStoreConnection(SSOToken token) throws SSOException {
        if (!SSOTokenManager.getInstance().isValidToken(token)) throw new SSOException("session is not valid");
        this.token = token;
    }

    private void check() throws SSOException {
        if (!SSOTokenManager.getInstance().isValidToken(token)) throw new SSOException("session is no longer valid");
    }

    public AMUser getUser(String dn) throws AMException, SSOException {
        check();
        return new AMUser(AMDirectory.get(dn, AMDirectory.USER), token);
    }

    public AMRole getRole(String dn) throws AMException, SSOException {
        check();
        return new AMRole(AMDirectory.get(dn, AMDirectory.ROLE), token);
    }

    public AMOrganization getOrganization(String dn) throws AMException, SSOException {
        check();
        return new AMOrganization(AMDirectory.get(dn, AMDirectory.ORGANIZATION), token);
    }

    /** The DN of the one organisation (under startDN, when given) whose preferred domain is the domain. */
    public String getOrganizationDN(String domain, String startDN) throws AMException, SSOException {
        check();
        Set<String> s = AMDirectory.find(AMDirectory.ORGANIZATION, startDN, false, domain, null);
        if (s.size() != 1) throw new AMException(s.size() + " organizations have the domain " + domain);
        return s.iterator().next();
    }
}
