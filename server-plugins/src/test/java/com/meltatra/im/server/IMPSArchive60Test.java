/*
 * Feeds IMPSArchive60 messages built in memory, bypassing the server's delivery, then forces a
 * submit with submitRD. It then inspects the SOIF documents that Host's archive endpoint received.
 * Each test checks who may read a document through its ReadACL values and, for some, the indexed
 * text. All tests share Host and one opened archive instance.
 */
package com.meltatra.im.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meltatra.im.net.BaseMessageImpl;
import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.DestinationAccessControlList;
import com.meltatra.im.net.Message;
import com.meltatra.im.net.QueueMsg;
import com.meltatra.im.net.Room;
import com.meltatra.im.net.RoomMsg;
import com.meltatra.im.net.Topic;
import com.meltatra.im.net.TopicMsg;
import com.meltatra.im.net.iIMQueue;
import com.meltatra.im.net.iIMUser;
import com.sun.im.service.Poll;
import com.sun.portal.search.soif.SOIF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.BeforeClass;
import org.junit.Test;

public class IMPSArchive60Test {
    static Host host;
    static IMPSArchive60 archive;

    @BeforeClass
    public static void open() throws Exception {
        // Host is obtained first so that its servers and settings exist when open() runs.
        host = Host.shared();
        archive = new IMPSArchive60();
        archive.open();
    }

    /**
     * Finds the first document whose URL ends with "scope=" plus the scope, e.g.
     * "scope=Alert.t-alert". Returns null when none arrived, so a missing document surfaces as a
     * NullPointerException in the caller.
     */
    static SOIF document(String scope) {
        for (SOIF s : host.archive.getDocuments()) {
            if (s.getURL().endsWith("scope=" + scope)) return s;
        }
        return null;
    }

    /**
     * Returns ReadACL values in index order; the assertions compare lists, so that order, with the
     * admin first, is part of what they check.
     */
    static List<String> readAcl(SOIF s) {
        List<String> l = new ArrayList<String>();
        for (int i : s.getIndexes("ReadACL")) l.add(s.getValue("ReadACL", i));
        return l;
    }

    static Message from(Message m, String uid) {
        m.setFrom(new iIMQueue(uid, Host.DOMAIN));
        return m;
    }

    @Test
    public void alertConferenceAndPollReachTheArchive() throws Exception {
        QueueMsg alert = (QueueMsg) from(new QueueMsg(), "alice");
        alert.setMsgid("t-alert");
        alert.addTo(new iIMQueue("bob", Host.DOMAIN));
        alert.setSubject("Build");
        alert.setBody("green");
        archive.onMessage(new BaseMessageImpl(alert));

        String room = "t-room@" + Host.DOMAIN;
        archive.onJoin(room, "alice@" + Host.DOMAIN);
        archive.onJoin(room, "bob@" + Host.DOMAIN);
        RoomMsg said = (RoomMsg) from(new RoomMsg(), "bob");
        said.addTo(new Room("t-room", Host.DOMAIN));
        said.setBody("Coffee at ten?");
        archive.onConferenceMessage(room, new BaseMessageImpl(said));
        archive.onClose(room, "alice@" + Host.DOMAIN);

        Poll poll = new Poll("Lunch?", new java.util.Vector(Arrays.asList("pizza", "noodles")), false);
        archive.newPoll("alice@" + Host.DOMAIN, poll);
        archive.pollAnswer("bob@" + Host.DOMAIN, poll.getPollID(), "pizza");
        // Submits pending documents at once instead of waiting for the archive's timer.
        IMPSArchive60.submitRD();

        SOIF a = document("Alert.t-alert");
        assertEquals(Arrays.asList(Host.ADMIN_DN, Host.dn("alice"), Host.dn("bob")), readAcl(a));
        // The recipient appears by bob's display name, not by his uid.
        assertTrue(a.getValue("Full-Text").contains("%{0}Bob Builder{0}to%"));
        boolean conference = false;
        // The conference document's URL carries the room address rather than a fixed scope, so it
        // is found by scanning with contains rather than through document().
        for (SOIF s : host.archive.getDocuments()) {
            conference |= s.getURL().contains("scope=" + room) && s.getValue("Full-Text").contains("Coffee at ten?");
        }
        assertTrue(conference);
        SOIF p = document("Poll." + poll.getPollID());
        assertTrue(p.getValue("Full-Text").contains("%{0}Bob Builder{0}replied%pizza"));
        // The poll is readable by the admin and alice, who opened it; bob, who answered, is not
        // listed.
        assertEquals(Arrays.asList(Host.ADMIN_DN, Host.dn("alice")), readAcl(p));
    }

    /** A channel closed by default may be read by those it lets in; with open access only the admins are named. */
    @Test
    public void readAclFollowsTheChannelsAccessList() throws Exception {
        // Topics and their access lists are set through a logged-in client, so alice's connection
        // stays open until both topics are done and is closed in finally.
        ConnectionFactory alice = host.login("alice", new LinkedBlockingQueue<Message>());
        try {
            // t-closed gets default 1 with bob at 2, and t-open the reverse; the assertions below
            // expect bob to be named only in the first document.
            news(alice, "t-closed", 1, 2);
            news(alice, "t-open", 2, 1);
        } finally {
            alice.close();
        }
        IMPSArchive60.submitRD();
        assertEquals(Arrays.asList(Host.ADMIN_DN, Host.dn("bob")), readAcl(document("News.t-closed-1")));
        assertEquals(Arrays.asList(Host.ADMIN_DN), readAcl(document("News.t-open-1")));
    }

    /**
     * Creates the topic, sets its default and bob's entry, then hands a message straight to
     * onNewsMessage; the message id name-1 forms the document scope News.<name>-1.
     */
    private void news(ConnectionFactory cf, String name, int dflt, int bobAccess) throws Exception {
        Topic t = new Topic(name, Host.DOMAIN);
        cf.addTopic(t);
        DestinationAccessControlList acl = new DestinationAccessControlList();
        acl.setDefault(dflt);
        acl.add(new iIMUser("bob", Host.DOMAIN, "bob"), bobAccess);
        cf.setDestinationACL(acl, t);
        TopicMsg m = (TopicMsg) from(new TopicMsg(), "alice");
        m.setMsgid(name + "-1");
        m.addTo(t);
        m.setSubject("News");
        m.setBody("read me");
        archive.onNewsMessage(t.getUID(), new BaseMessageImpl(m));
    }
}
