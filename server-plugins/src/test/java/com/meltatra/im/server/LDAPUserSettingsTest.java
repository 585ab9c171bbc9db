/*
 * Checks that LDAPUserSettings stores user properties, presence access lists and rosters in the
 * user's LDAP entry. Values are read back both through the plug-in and directly from Host's
 * in-memory directory. Users come from the realm of the NMS that Host starts, so the shared Host
 * must exist before any test runs. One settings instance serves all tests.
 */
package com.meltatra.im.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meltatra.im.net.BooleanAccessControlList;
import com.meltatra.im.net.iIMGroup;
import com.meltatra.im.net.iIMUser;
import com.sun.im.xmpp.RosterDocument;
import com.unboundid.ldap.sdk.Entry;

import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

public class LDAPUserSettingsTest {
    static Host host;
    static LDAPUserSettings settings = new LDAPUserSettings();

    @BeforeClass
    public static void start() throws Exception {
        host = Host.shared();
    }

    /**
     * Looks the user up through the server's realm on each call; anEmptiedDenyListIsSaved calls it
     * again for its last assertion instead of reusing its earlier bob object.
     */
    static iIMUser user(String uid) throws Exception {
        return NMS.getRealm().getUser(uid + "@" + Host.DOMAIN).getiIMUser();
    }

    static String roster(String jid) {
        return "<query xmlns='jabber:iq:roster'><item jid='" + jid + "'><group>Friends</group></item></query>";
    }

    @Test
    public void keepsSettingsAccessListAndRosterInTheUsersEntry() throws Exception {
        iIMUser alice = user("alice");
        Properties p = new Properties();
        p.setProperty("sound", "off");
        settings.saveUserProperties(p, alice, true);
        BooleanAccessControlList acl = new BooleanAccessControlList();
        acl.setDefault(false);
        acl.add(new iIMGroup("staff", null, null));
        settings.savePresenceACL(alice, acl);
        settings.saveRoster(alice, new RosterDocument(roster("bob@example.com")));

        // Read straight from the directory to show what was written, independent of how the
        // plug-in reads it back.
        Entry e = host.ldap.getEntry(Host.dn("alice"));
        assertTrue(e.getAttributeValue("sunimuserproperties").contains("sound=off"));
        assertEquals("false", e.getAttributeValue("sunpresenceentitydefaultaccess"));
        // The group staff is stored with a g: prefix.
        assertEquals("g:staff", e.getAttributeValue("sunpresenceentityaccesspermitted"));
        assertTrue(e.getAttributeValue("sunimuserroster").contains("bob@example.com"));

        assertEquals("off", settings.getUserProperties(alice).getProperty("sound"));
        BooleanAccessControlList back = settings.getPresenceACL(alice);
        assertFalse(back.getDefault());
        // The group entry comes back as an iIMGroup, not as a user.
        assertTrue(back.entries().nextElement() instanceof iIMGroup);
        assertTrue(settings.getRoster(alice).toString().contains("bob@example.com"));
    }

    /** Unblocking the last blocked contact empties the deny list. */
    @Test
    public void anEmptiedDenyListIsSaved() throws Exception {
        iIMUser bob = user("bob");
        BooleanAccessControlList acl = new BooleanAccessControlList();
        acl.setDefault(true);
        acl.add(user("alice"));
        settings.savePresenceACL(bob, acl);
        // A fresh list with no entries, so this save must remove bob's earlier entry for alice
        // rather than leave it.
        acl = new BooleanAccessControlList();
        acl.setDefault(true);
        settings.savePresenceACL(bob, acl);
        assertFalse(settings.getPresenceACL(user("bob")).entries().hasMoreElements());
    }

    /** A value that an earlier server run left in alice's entry (see Host) reads back through the server's realm. */
    @Test
    public void readsAValueAlreadyInTheDirectory() throws Exception {
        assertEquals("dark", settings.getUserProperties(user("alice")).getProperty("messenger.theme"));
    }

    /** The dynamic (service) values come on top of the user's own. */
    @Test
    public void dynamicSettingsMergeIntoTheUsers() throws Exception {
        iIMUser bob = user("bob");
        // These attributes are set on the user object only, not saved to LDAP. The properties use
        // the newline-separated key=value form, so b appears in both the user's own and the
        // dynamic values.
        bob.setAttribute(LDAPUserSettings.PROPERTIES_ATTRIBUTE, "a=user\nb=user");
        bob.setAttribute(LDAPUserSettings.DYNAMIC_PROPERTIES_ATTRIBUTE, "b=dynamic");
        bob.setAttribute(LDAPUserSettings.ROSTER_ATTRIBUTE, roster("alice@example.com"));
        bob.setAttribute(LDAPUserSettings.DYNAMIC_ROSTER_ATTRIBUTE, roster("carol@example.com"));
        Properties p = settings.getUserProperties(bob);
        assertEquals("user", p.getProperty("a"));
        // b, present in both, takes the dynamic value; a comes only from the user's own values.
        assertEquals("dynamic", p.getProperty("b"));
        String r = settings.getRoster(bob).toString();
        // The two rosters are combined, so the result names both contacts.
        assertTrue(r.contains("alice@example.com") && r.contains("carol@example.com"));
    }
}
