/*
 * Builds one in-process messaging environment for the plug-in tests and the example. It creates an
 * UnboundID in-memory LDAP directory holding alice and bob, then an archive endpoint and the
 * server settings. It then fills AMDirectory and starts the NMS server last. The constructor's
 * order matters: the settings read the LDAP listen port and the archive URL, and NMS starts only
 * once AMDirectory is filled. Tests share one instance through shared(), while PluginsExample
 * builds its own and calls stop(). login() connects a client to NMS using the password kept in
 * settings.
 */
package com.meltatra.im.server;

import com.meltatra.am.sdk.AMDirectory;
import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.Message;
import com.meltatra.im.net.MessageEvent;
import com.meltatra.im.net.MessageListener;
import com.meltatra.im.net.Connection;
import com.sun.identity.policy.Policy;
import com.sun.identity.policy.Rule;
import com.sun.identity.sm.SchemaType;
import com.sun.portal.search.IMArchiveSubmit;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;

/**
 * Plays the messaging server's part for its plug-ins: the server settings and the stand-in server (NMS) with the
 * users alice and bob and the identity realm, the LDAP directory holding their entries, the access manager's
 * directory (organisation, users, IM roles, service schemas, default policy), the portal's archive endpoint and the
 * calendar JMS broker URL.
 */
class Host {
    static final String DOMAIN = "example.com";
    static final String ORG = "o=example.com";
    static final String ADMIN_DN = "uid=imadmin,ou=people,o=example.com";
    static final String ADMIN_PW = "adminpw";
    static final String BROKER = "vm://host?broker.persistent=false&broker.useJmx=false";
    static final String TOPIC = "calendar.alarm";

    /**
     * Server settings handed to NMS; login() also reads the user.<name>.password keys from it, so
     * a user needs such an entry to log in.
     */
    final Properties settings = new Properties();
    final InMemoryDirectoryServer ldap;
    final IMArchiveSubmit archive;
    final NMS nms;

    /**
     * Created on the first call to shared() and never stopped there, so every test class in the
     * JVM reuses the same servers.
     */
    private static Host shared;

    /** One host for all tests of a run. */
    static synchronized Host shared() throws Exception {
        if (shared == null) {
            shared = new Host();
        }
        return shared;
    }

    /**
     * Example: dn("alice") gives "uid=alice,ou=people,o=example.com"; the same form names the LDAP
     * entries, the access manager users and the roles below.
     */
    static String dn(String uid) {
        return "uid=" + uid + ",ou=people," + ORG;
    }

    Host() throws Exception {
        // ORG is the directory's only base DN, so every entry added below must lie under it.
        InMemoryDirectoryServerConfig lc = new InMemoryDirectoryServerConfig(ORG);
        lc.addAdditionalBindCredentials(ADMIN_DN, ADMIN_PW);
        // Port 0 lets the listener take any free loopback port; the settings read the real port
        // back with getListenPort.
        lc.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        lc.setSchema(null); // the IM attribute types are not in the default schema
        ldap = new InMemoryDirectoryServer(lc);
        ldap.startListening();
        // Parents are added before children: the organisation, then ou=people, then the people
        // themselves.
        ldap.add("dn: " + ORG, "objectClass: organization", "o: example");
        ldap.add("dn: ou=people," + ORG, "objectClass: organizationalUnit", "ou: people");
        person("alice", "Alice Liddell");
        person("bob", "Bob Builder");
        ldap.modify("dn: " + dn("alice"), "changetype: modify", "add: sunimuserproperties",
                "sunimuserproperties: messenger.theme=dark"); // left by an earlier server run

        // Must exist before the settings, which point iim_arch.portal.search at its URL.
        archive = new IMArchiveSubmit(0, "/portal/IMArchiveSubmit");

        settings.setProperty("domain", DOMAIN);
        settings.setProperty("user.alice.password", "secret");
        settings.setProperty("user.alice.name", "Alice Liddell");
        settings.setProperty("user.alice.groups", "staff");
        settings.setProperty("user.bob.password", "secret");
        settings.setProperty("user.bob.name", "Bob Builder");
        settings.setProperty("iim_server.aclstore", "1");
        // Uses the port chosen when the listener started, so this line must follow startListening.
        settings.setProperty("iim_ldap.host", "127.0.0.1:" + ldap.getListenPort());
        settings.setProperty("iim_ldap.searchbase", ORG);
        settings.setProperty("iim_ldap.binddn", ADMIN_DN);
        settings.setProperty("iim_ldap.bindpassword", ADMIN_PW);
        settings.setProperty("iim_arch.portal.search", archive.getURL());
        // PluginsExample relies on this timer when it waits for archive documents without calling
        // submitRD.
        settings.setProperty("iim_arch.submit_timer", "1");
        settings.setProperty("iim_arch.readacl.admin", ADMIN_DN);
        settings.setProperty("iim_calendar.jms.url", BROKER);
        settings.setProperty("iim_calendar.jms.topic", TOPIC);
        settings.setProperty("iim_calendar.filters", "originator=calendar_server&eventtype=calendar.alarm");
        settings.setProperty("iim_calendar.jms.retry", "1");
        // The realm is named by class; its tests expect it to read the access manager's directory
        // filled below.
        settings.setProperty("iim_server.realm", IdentityRealm.class.getName());

        // the access manager: the admin account also binds to the LDAP directory
        System.setProperty("com.meltatra.am.admin.dn", ADMIN_DN);
        System.setProperty("com.meltatra.am.admin.password", ADMIN_PW);
        // Empties the static directory first, so a second Host in the same JVM starts from only
        // the entries added here.
        AMDirectory.clear();
        AMDirectory.addOrganization(ORG, DOMAIN);
        AMDirectory.addUser(ADMIN_DN, ADMIN_PW, attrs("imadmin", "IM Admin"));
        AMDirectory.addUser(dn("alice"), "secret", attrs("alice", "Alice Liddell"));
        AMDirectory.addUser(dn("bob"), "secret", attrs("bob", "Bob Builder"));
        // The admin role holds only the admin account and the rooms role holds only alice;
        // IdentityRealmTest checks alice's roleDNs against the rooms role.
        AMDirectory.addRole("cn=" + IdentityRealm.ADMIN_ROLE + "," + ORG, ADMIN_DN);
        AMDirectory.addRole("cn=" + IdentityRealm.ROOMS_ROLE + "," + ORG, dn("alice"));
        AMDirectory.addServiceSchema(IdentityRealm.IM_SERVICE, SchemaType.USER, set("sunIMUserProperties"));
        AMDirectory.addServiceSchema(IdentityRealm.IM_SERVICE, SchemaType.DYNAMIC, set("sunIMProperties"));
        AMDirectory.addServiceSchema(IdentityRealm.IM_SERVICE, SchemaType.POLICY, set(IdentityRealm.ROOMS_ATTR,
                IdentityRealm.TOPICS_ATTR, IdentityRealm.SENDALERTS_ATTR, IdentityRealm.SAVEUSERSETTINGS_ATTR));
        AMDirectory.addServiceSchema(IdentityRealm.PRESENCE_SERVICE, SchemaType.POLICY, set(IdentityRealm.WATCH_ATTR));
        // The default policy applies to all authenticated users. Its im rule allows rooms, alerts
        // and saving settings and denies topics. Its presence rule allows watching.
        // IdentityRealmTest expects these allow and deny values on alice.
        Policy p = new Policy(IdentityRealm.DEFAULT_POLICY);
        p.addSubject("everyone", "AuthenticatedUsers", Collections.<String>emptySet());
        p.addRule(new Rule(IdentityRealm.IM_DEFAULT_RULE, IdentityRealm.IM_SERVICE, "im",
                actions(IdentityRealm.ROOMS_ATTR, "allow", IdentityRealm.TOPICS_ATTR, "deny",
                        IdentityRealm.SENDALERTS_ATTR, "allow", IdentityRealm.SAVEUSERSETTINGS_ATTR, "allow")));
        p.addRule(new Rule(IdentityRealm.PRESENCE_DEFAULT_RULE, IdentityRealm.PRESENCE_SERVICE, "presence",
                actions(IdentityRealm.WATCH_ATTR, "allow")));
        AMDirectory.addPolicy(p);
        nms = new NMS(0, settings); // its identity realm reads the access manager's directory
    }

    /**
     * sn is the text after the first space: "Alice Liddell" gives "Liddell". A name with no space
     * gives indexOf -1, so sn is the whole name.
     */
    private void person(String uid, String name) throws Exception {
        ldap.add("dn: " + dn(uid), "objectClass: person", "objectClass: inetOrgPerson", "uid: " + uid, "cn: " + name,
                "sn: " + name.substring(name.indexOf(' ') + 1), "mail: " + uid + "@" + DOMAIN);
    }

    private static Map<String, String> attrs(String uid, String name) {
        Map<String, String> m = new HashMap<String, String>();
        m.put("uid", uid);
        m.put("cn", name);
        m.put("mail", uid + "@" + DOMAIN);
        return m;
    }

    /**
     * Duplicate names collapse into one element.
     */
    static Set<String> set(String... s) {
        return new HashSet<String>(Arrays.asList(s));
    }

    /**
     * Reads kv as key/value pairs, wrapping each value in a one-element set: ("a", "allow", "b",
     * "deny") gives {a=[allow], b=[deny]}. An odd count makes kv[i + 1] throw
     * ArrayIndexOutOfBoundsException. A repeated key keeps its last value.
     */
    private static Map<String, Set<String>> actions(String... kv) {
        Map<String, Set<String>> m = new HashMap<String, Set<String>>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], set(kv[i + 1]));
        }
        return m;
    }

    /** Logs the user in with the messaging library; the messages reaching the user's queue land in inbox. */
    ConnectionFactory login(String user, final BlockingQueue<Message> inbox) throws Exception {
        Properties p = new Properties();
        p.setProperty("net.nms", "localhost:" + nms.getPort());
        p.setProperty("net.user", user);
        // A user without a user.<name>.password setting yields null here, and Properties rejects a
        // null value with NullPointerException.
        p.setProperty("net.password", settings.getProperty("user." + user + ".password"));
        ConnectionFactory cf = new ConnectionFactory(p);
        // connect() comes before login(), and the connection listens on the first queue that login
        // returns.
        cf.connect();
        Connection c = cf.createConnection(cf.login().queues[0]);
        c.addChangeListener(new MessageListener() {
            // Each added message goes to inbox, where callers can wait on it with poll; deletions
            // are ignored.
            public void messageAdded(MessageEvent e) {
                inbox.add(e.getMsg());
            }

            public void messageDeleted(MessageEvent e) {
            }
        });
        c.start();
        // The caller owns the returned factory and closes it to end the session.
        return cf;
    }

    /**
     * Closes NMS before the archive endpoint and the LDAP directory it was configured to use;
     * shutDown(true) also drops open LDAP connections.
     */
    void stop() {
        nms.close();
        archive.stop();
        ldap.shutDown(true);
    }
}
