/*
 * Runs each server plug-in once against a freshly built Host and prints what it produces. The
 * steps cover archive documents, single sign-on checks, realm sign-in, user settings in LDAP and a
 * calendar alarm delivered as a message. main builds its own Host rather than the shared one and
 * stops it in finally, even when a step throws. The realm and settings steps use the NMS realm
 * that Host started, and the calendar step logs alice in before publishing so the alarm has a
 * queue to reach.
 */
package com.meltatra.im.server;

import com.meltatra.im.net.BaseMessageImpl;
import com.meltatra.im.net.BooleanAccessControlList;
import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.Message;
import com.meltatra.im.net.QueueMsg;
import com.meltatra.im.net.Room;
import com.meltatra.im.net.RoomMsg;
import com.meltatra.im.net.iIMGroup;
import com.meltatra.im.net.iIMQueue;
import com.meltatra.im.net.iIMUser;
import com.meltatra.sso.SSOToken;
import com.sun.im.identity.util.Auth;
import com.sun.im.provider.ArchiveProvider;
import com.sun.im.provider.SSOProvider;
import com.sun.im.service.Poll;
import com.sun.im.xmpp.RosterDocument;
import com.sun.portal.search.soif.SOIF;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

import com.unboundid.ldap.sdk.Attribute;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * Plays the messaging server's part for each plug-in and shows what comes out:
 * mvn -f server-plugins/pom.xml test-compile exec:java
 */
public class PluginsExample {

    public static void main(String[] args) throws Exception {
        Host host = new Host();
        try {
            archive(host);
            signOn();
            realm();
            userSettings(host);
            calendar(host);
        } finally {
            host.stop();
        }
    }

    /**
     * Sends the same kinds of events as IMPSArchive60Test but without submitRD, so it waits for
     * the archive's timer to send them.
     */
    static void archive(Host host) throws Exception {
        System.out.println("\n== IMPSArchive60: an alert, a conference and a poll go to the portal's archive");
        ArchiveProvider a = new IMPSArchive60();
        a.open();
        QueueMsg alert = new QueueMsg();
        alert.setMsgid("alert-1");
        alert.setFrom(new iIMQueue("alice", Host.DOMAIN));
        alert.addTo(new iIMQueue("bob", Host.DOMAIN));
        alert.setSubject("Build is green");
        alert.setBody("The nightly build passed.");
        a.onMessage(new BaseMessageImpl(alert));

        String room = "lobby@" + Host.DOMAIN;
        a.onJoin(room, "alice@" + Host.DOMAIN);
        a.onJoin(room, "bob@" + Host.DOMAIN);
        RoomMsg said = new RoomMsg();
        said.setFrom(new iIMQueue("bob", Host.DOMAIN));
        said.addTo(new Room("lobby", Host.DOMAIN));
        said.setBody("Coffee at ten?");
        a.onConferenceMessage(room, new BaseMessageImpl(said));
        a.onLeave(room, "bob@" + Host.DOMAIN);
        a.onClose(room, "alice@" + Host.DOMAIN);

        Vector answers = new Vector();
        answers.add("pizza");
        answers.add("noodles");
        // The answers are passed as a raw Vector of strings.
        Poll poll = new Poll("Lunch?", answers, false);
        ((IMPSArchive60) a).newPoll("alice@" + Host.DOMAIN, poll);
        ((IMPSArchive60) a).pollAnswer("bob@" + Host.DOMAIN, poll.getPollID(), "pizza");

        // Waits at most 50 × 200 ms = 10 seconds for three documents and stops early once three
        // have arrived; if fewer come, it prints what is there.
        for (int i = 0; i < 50 && host.archive.getDocuments().size() < 3; i++) {
            Thread.sleep(200); // the archive's timer submits every second
        }
        // getOps lists the operations the endpoint received, printed alongside the documents.
        System.out.println("operations received: " + host.archive.getOps());
        for (SOIF s : host.archive.getDocuments()) {
            System.out.print(s);
        }
        a.close();
    }

    static void signOn() throws Exception {
        System.out.println("\n== DSAMESSOProvider: a token issued at sign-in is taken (with the realm's policy values), a forged one is not");
        SSOProvider p = new DSAMESSOProvider();
        p.open();
        // The token comes from signing alice in under the organisation with her password.
        SSOToken t = Auth.getSSOToken(Host.ORG, "alice", "secret");
        // verify is given this map together with the names cn and mail; the map is printed
        // afterwards, so any values verify adds show up.
        Map attrs = new HashMap();
        System.out.println("issued token:  " + p.verify("alice@" + Host.DOMAIN, t.getTokenID().toString(), attrs,
                Host.set("cn", "mail")) + " " + attrs);
        System.out.println("refresh:       " + p.refresh("alice@" + Host.DOMAIN));
        // A token string that no sign-in issued, to show verify's result for it.
        System.out.println("forged token:  " + p.verify("alice@" + Host.DOMAIN, "0123456789abcdef", new HashMap(),
                Host.set("cn")));
        p.close();
    }

    static void realm() throws Exception {
        System.out.println("\n== IdentityRealm: users sign in through the access manager");
        IdentityRealm r = new IdentityRealm();
        iIMUser u = r._auth("alice@" + Host.DOMAIN, "secret");
        System.out.println("alice/secret: " + u.getUID() + " \"" + u.getDisplayName() + "\" dn="
                + u.getSingleStringValue("dn") + " " + IdentityRealm.ROOMS_ATTR + "="
                + u.getSingleStringValue(IdentityRealm.ROOMS_ATTR) + " roles=" + u.getValueSet("roleDNs"));
        System.out.println("alice/wrong:  " + r._auth("alice@" + Host.DOMAIN, "wrong"));
        System.out.println("admins: " + r.getIMAdminUsers() + ", rooms default: " + r.getRoomsDefault());
        // Releases the realm once the example is done with it.
        r.stop();
    }

    static void userSettings(Host host) throws Exception {
        System.out.println("\n== LDAPUserSettings: settings, presence access list and roster kept in alice's entry");
        LDAPUserSettings s = new LDAPUserSettings();
        // The user comes from the server's realm, so Host's NMS must already be running.
        iIMUser alice = NMS.getRealm().getUser("alice@" + Host.DOMAIN).getiIMUser();
        // Before saving, shows the messenger.theme value that Host put in alice's entry.
        System.out.println("properties already in LDAP: " + s.getUserProperties(alice));
        Properties p = new Properties();
        p.setProperty("messenger.sound", "off");
        s.saveUserProperties(p, alice, true);
        System.out.println("properties read back: " + s.getUserProperties(alice));

        BooleanAccessControlList acl = new BooleanAccessControlList();
        acl.setDefault(false);
        acl.add(new iIMUser("bob", Host.DOMAIN, "bob"));
        acl.add(new iIMGroup("staff", null, null));
        // Default false with one user and one group; list() shows the class of each entry read
        // back.
        s.savePresenceACL(alice, acl);
        BooleanAccessControlList back = s.getPresenceACL(alice);
        System.out.println("presence access read back: default " + back.getDefault() + ", " + list(back));

        RosterDocument roster = new RosterDocument(
                "<query xmlns='jabber:iq:roster'><item jid='bob@example.com' name='Bob'><group>Friends</group></item></query>");
        s.saveRoster(alice, roster);
        System.out.println("roster read back: " + s.getRoster(alice));
        System.out.println("alice's LDAP entry now:");
        for (Attribute a : host.ldap.getEntry(Host.dn("alice")).getAttributes()) {
            // Only attributes whose names start with "sun" are printed, which covers the IM
            // properties, presence access and roster values.
            if (a.getName().startsWith("sun")) {
                System.out.println("  " + a.getName() + ": " + Arrays.asList(a.getValues()));
            }
        }
    }

    static void calendar(Host host) throws Exception {
        System.out.println("\n== JMSCalendarMessageListener: a calendar alarm reaches alice as a text/calendar message");
        BlockingQueue<Message> inbox = new LinkedBlockingQueue<Message>();
        // alice logs in first so that her queue exists and inbox receives the alarm message.
        ConnectionFactory alice = host.login("alice", inbox);
        JMSCalendarMessageListener cal = new JMSCalendarMessageListener();
        // The listener is opened before publishing, since a JMS topic delivers a message only to
        // subscribers active when it is published.
        cal.open();
        // The vm: URL reaches an ActiveMQ broker inside this JVM, without persistence or JMX.
        ActiveMQConnectionFactory cf = new ActiveMQConnectionFactory(Host.BROKER);
        TopicConnection c = cf.createTopicConnection();
        TopicSession ts = c.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        TopicPublisher pub = ts.createPublisher(ts.createTopic(Host.TOPIC));
        TextMessage m = ts.createTextMessage("<?xml version=\"1.0\"?><calendar><event>"
                + "<dtstart>20300105T100000</dtstart><dtend>20300105T110000</dtend><summary>Design review</summary>"
                + "<location>Room 4</location><alarm><trigger>-PT15M</trigger><description>In 15 minutes</description>"
                + "</alarm></event></calendar>");
        // calid carries alice's address followed by :personal, and comptype marks the component as
        // an event.
        m.setStringProperty("calid", "alice@" + Host.DOMAIN + ":personal");
        m.setStringProperty("comptype", "event");
        pub.publish(m);
        // Waits up to ten seconds; null means nothing reached alice's queue in that time.
        Message got = inbox.poll(10, TimeUnit.SECONDS);
        if (got == null) {
            System.out.println("nothing arrived");
        } else {
            System.out.println("from " + got.getFrom().getUID() + ", subject " + got.getSubject() + ", type "
                    + got.getContentType() + ":\n" + got.getBody());
        }
        // Closes the publishing connection, then the listener, then alice's session.
        c.close();
        cal.close();
        alice.close();
    }

    /**
     * Joins each entry as its simple class name and its text, separated by spaces; an empty list
     * gives "".
     */
    private static String list(BooleanAccessControlList l) {
        StringBuffer b = new StringBuffer();
        for (java.util.Enumeration e = l.entries(); e.hasMoreElements();) {
            Object o = e.nextElement();
            b.append(o.getClass().getSimpleName()).append(' ').append(o).append(' ');
        }
        return b.toString().trim();
    }
}
