/*
 * Checks that DSAMESSOProvider accepts an SSO token only for the user it was issued to, fills the
 * requested attributes on success, and refreshes only known users.
 */
package com.meltatra.im.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.im.identity.util.Auth;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class DSAMESSOProviderTest {
    static DSAMESSOProvider sso;

    @BeforeClass
    public static void open() throws Exception {
        Host.shared();
        sso = new DSAMESSOProvider();
        sso.open();
    }

    /**
     * Issues a real token for uid with the password secret in Host.ORG and returns its id string.
     */
    static String token(String uid) throws Exception {
        return Auth.getSSOToken(Host.ORG, uid, "secret").getTokenID().toString();
    }

    @Test
    public void takesAnIssuedTokenAndNoOther() throws Exception {
        Map attrs = new HashMap();
        assertTrue(sso.verify("alice@" + Host.DOMAIN, token("alice"), attrs, Host.set("cn")));
        assertEquals(Host.dn("alice"), attrs.get("dn"));
        assertEquals("allow", attrs.get(IdentityRealm.ROOMS_ATTR)); // the identity realm's policy
        assertTrue(sso.refresh("alice@" + Host.DOMAIN));
        // A token string that was never issued is refused.
        assertFalse(sso.verify("alice@" + Host.DOMAIN, "0123456789abcdef", new HashMap(), Host.set("cn")));
    }

    @Test
    public void refusesAnotherUsersToken() throws Exception {
        // Bob's valid token must not verify for alice.
        assertFalse(sso.verify("alice@" + Host.DOMAIN, token("bob"), new HashMap(), Host.set("cn")));
        assertFalse(sso.refresh("nobody@" + Host.DOMAIN));
    }
}
