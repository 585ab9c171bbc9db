// Stand-in for the identity SDK's policy manager: the policies put into AMDirectory.
package com.sun.identity.policy;

import com.meltatra.am.sdk.AMDirectory;
import com.meltatra.sso.SSOException;
import com.meltatra.sso.SSOToken;
import com.meltatra.sso.SSOTokenManager;

public class PolicyManager {
    public PolicyManager(SSOToken token) throws SSOException, PolicyException {
        if (!SSOTokenManager.getInstance().isValidToken(token)) throw new SSOException("session is not valid");
    }

    /** The policy, or null when there is none of that name. */
    public Policy getPolicy(String name) throws PolicyException {
        return AMDirectory.getPolicy(name);
    }

    public SubjectTypeManager getSubjectTypeManager() {
        return new SubjectTypeManager();
    }
}
