/*
 * Authenticates alice through IdentityRealm and checks her uid, display name, DN, default-policy
 * values and rooms role from AMDirectory. It also checks that a wrong password yields null.
 * Host.shared() is called only so that the directory is filled.
 */
package com.meltatra.im.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meltatra.im.net.iIMUser;

import org.junit.Test;

public class IdentityRealmTest {

    @Test
    public void signsUsersInThroughTheAccessManager() throws Exception {
        Host.shared();
        IdentityRealm realm = new IdentityRealm();
        iIMUser u = realm._auth("alice@" + Host.DOMAIN, "secret");
        assertEquals("alice@" + Host.DOMAIN, u.getUID());
        assertEquals("Alice Liddell", u.getDisplayName());
        assertEquals(Host.dn("alice"), u.getSingleStringValue("dn"));
        assertEquals("allow", u.getSingleStringValue(IdentityRealm.ROOMS_ATTR));
        assertEquals("deny", u.getSingleStringValue(IdentityRealm.TOPICS_ATTR));
        assertTrue(u.getValueSet("roleDNs").contains("cn=" + IdentityRealm.ROOMS_ROLE + "," + Host.ORG));
        assertNull(realm._auth("alice@" + Host.DOMAIN, "wrong"));
    }
}
