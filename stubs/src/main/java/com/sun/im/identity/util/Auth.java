// Stand-in for the messaging server's sign-in helper over the access manager: it checks credentials against
// AMDirectory and issues sign-on tokens. The admin account (also used to bind to the LDAP directory) is named by the
// system properties com.meltatra.am.admin.dn and com.meltatra.am.admin.password.
package com.sun.im.identity.util;

import com.meltatra.am.sdk.AMDirectory;
import com.meltatra.am.sdk.AMException;
import com.meltatra.am.util.SystemProperties;
import com.meltatra.sso.SSOException;
import com.meltatra.sso.SSOToken;
import com.meltatra.sso.SSOTokenManager;

public class Auth {
    /** A token for the user with this uid under the organisation, or null when the credentials are wrong. */
    public static SSOToken getSSOToken(String orgDN, String uid, String password) throws SSOException {
        String dn = AMDirectory.authenticate(orgDN, uid, password);
        return dn == null ? null : SSOTokenManager.getInstance().issue(dn);
    }

    /** A token for the entry with this DN. */
    public static SSOToken getAdminSSOToken(String userDN, String password) throws AMException, SSOException {
        String dn = AMDirectory.authenticate(null, userDN, password);
        if (dn == null) throw new SSOException("authentication failed for " + userDN);
        return SSOTokenManager.getInstance().issue(dn);
    }

    public static String getAdminDN() {
        return SystemProperties.get("com.meltatra.am.admin.dn");
    }

    public static String getAdminPassword() {
        return SystemProperties.get("com.meltatra.am.admin.password");
    }
}
