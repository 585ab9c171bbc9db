package com.meltatra.im.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.meltatra.im.server.NMS;
import com.sun.im.service.AuthenticationException;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The messaging library against the server stand-in: two users on one server.
 */
public class ConnectionFactoryTest {
    static final String DOMAIN = "test.im";

    private NMS nms;
    private final List factories = new ArrayList();

    /** Collects every event it is given. */
    static class Events implements RoomListener, UserStatusListener, MsgStatusListener {
        /**
         * Unbounded queue, so listener callbacks never block the thread that delivers events.
         */
        final LinkedBlockingQueue queue = new LinkedBlockingQueue();

        public void roomStarted() {
        }

        public void roomUserStatusChange(RoomUserEvent e) {
            queue.add(e);
        }

        public void messageAdded(MessageEvent e) {
            queue.add(e);
        }

        public void messageDeleted(MessageEvent e) {
            // Deletions are wrapped in an Object[] because messageAdded also receives a
            // MessageEvent. next(Object[].class) picks out only deletions.
            queue.add(new Object[] {"deleted", e});
        }

        public void userStatusChange(UserEvent e) {
            queue.add(e);
        }

        public void msgStatusChange(MessageStatusEvent e) {
            queue.add(e);
        }

        /** The next event of the type, skipping others; fails after 5 seconds. */
        Object next(Class type) throws InterruptedException {
            while (true) {
                Object o = queue.poll(5, TimeUnit.SECONDS);
                if (o == null) {
                    fail("no " + type.getName());
                }
                if (type.isInstance(o)) {
                    return o;
                }
            }
        }
    }

    @Before
    public void startServer() throws Exception {
        Properties users = new Properties();
        users.setProperty("domain", DOMAIN);
        users.setProperty("user.alice.password", "apw");
        users.setProperty("user.alice.name", "Alice");
        // Only alice gets privileges, and the tests have her create every room and topic.
        users.setProperty("user.alice.privileges", "rooms,topics");
        users.setProperty("user.bob.password", "bpw");
        users.setProperty("user.bob.name", "Bob");
        // The last argument is the store password given to keytool in keystore(). Tests read the
        // ports back through getPort and getSslPort.
        nms = new NMS(0, users, 0, keystore(), "secret");
    }

    @After
    public void stop() {
        // Only factories added to the list are closed. Those whose connect is expected to fail are
        // left out.
        for (int i = 0; i < factories.size(); i++) {
            ((ConnectionFactory) factories.get(i)).close();
        }
        nms.close();
    }

    private Properties props(String user, String password, int port) {
        Properties p = new Properties();
        p.setProperty("net.nms", "localhost:" + port);
        p.setProperty("net.user", user);
        p.setProperty("net.password", password);
        p.setProperty("net.login", "1");
        return p;
    }

    private ConnectionFactory login(String user, String password) throws Exception {
        ConnectionFactory f = new ConnectionFactory(props(user, password, nms.getPort()));
        factories.add(f);
        f.connect();
        assertNotNull(f.login());
        return f;
    }

    /** Starts a connection to the destination with a fresh Events listener. */
    private Events start(ConnectionFactory f, Destination d) throws Exception {
        Events ev = new Events();
        Connection c = f.createConnection(d);
        c.addChangeListener(ev);
        c.start();
        return ev;
    }

    private static File keystoreFile;

    /** A keystore with a self-signed key, made once with the JDK's keytool. */
    private static synchronized String keystore() throws Exception {
        // One keystore per JVM, shared by every test. The method is synchronized so it is made
        // only once.
        if (keystoreFile == null) {
            File f = File.createTempFile("nms", ".p12");
            // createTempFile only reserves a unique name. The empty file is removed so keytool
            // creates the keystore rather than trying to load an empty one.
            f.delete();
            f.deleteOnExit();
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-alias", "nms",
                    "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12",
                    "-keystore", f.getPath(), "-storepass", "secret", "-keypass", "secret")
                    .redirectErrorStream(true).start();
            // Output must be read to the end, or keytool can block on a full pipe before exiting.
            // stderr is merged in, so one stream covers both.
            while (p.getInputStream().read() >= 0) {
                // drain
            }
            // A nonzero exit fails the test before a missing keystore is handed to the server.
            assertEquals(0, p.waitFor());
            keystoreFile = f;
        }
        return keystoreFile.getPath();
    }

    @Test
    public void watchedStatusChangeReachesTheWatcher() throws Exception {
        ConnectionFactory alice = login("alice", "apw");
        ConnectionFactory bob = login("bob", "bpw");
        Events ev = new Events();
        bob.addUserStatusListener(ev);
        bob.getUserStatus(new iIMQueue("alice", DOMAIN), true);

        // The status 3 and the reason are checked on bob's side below.
        alice.setUserStatus(3, "lunch");

        UserEvent e = (UserEvent) ev.next(UserEvent.class);
        assertEquals("alice@" + DOMAIN, e.getUID());
        assertEquals(3, e.getStatus().getStatus());
        assertEquals("lunch", e.getStatus().getReason());
    }

    @Test
    public void queueMessageIsDeliveredAndItsStatusesComeBack() throws Exception {
        ConnectionFactory alice = login("alice", "apw");
        ConnectionFactory bob = login("bob", "bpw");
        Events inbox = start(bob, new iIMQueue(bob.getCurrentUser()));
        Events statuses = new Events();
        alice.addMsgStatusListener(statuses);

        QueueMsg m = new QueueMsg();
        m.setFrom(new iIMQueue(alice.getCurrentUser()));
        m.addTo(new iIMQueue("bob", DOMAIN));
        m.setContentType("net/text");
        m.setBody("hello");
        alice.addMsg(m);

        Message got = ((MessageEvent) inbox.next(MessageEvent.class)).getMsg();
        assertEquals(m.getMsgid(), got.getMsgid());
        assertEquals("hello", got.getBody());
        MessageStatusEvent delivered = (MessageStatusEvent) statuses.next(MessageStatusEvent.class);
        assertEquals(m.getMsgid(), delivered.getMsgid());
        // Status 0 arrives on delivery, and status 1 after bob calls markRead.
        assertEquals(0, delivered.getStatus());
        assertEquals("bob@" + DOMAIN, delivered.getDestination().getUID());

        bob.markRead(got);
        assertEquals(1, ((MessageStatusEvent) statuses.next(MessageStatusEvent.class)).getStatus());
    }

    @Test
    public void roomMembersExchangeMessagesAndSeeJoinAndLeave() throws Exception {
        ConnectionFactory alice = login("alice", "apw");
        ConnectionFactory bob = login("bob", "bpw");
        Room room = new Room("lobby", DOMAIN);
        alice.addRoom(room, false);
        Events aliceSees = start(alice, room);
        Connection bobs = bob.createConnection(room);
        // Bob's own events are not checked. The note given to start is what alice sees as the join
        // note.
        bobs.addChangeListener(new Events());
        bobs.start("MODERATED");

        // Filter by UID, because other users' room events on alice's connection may come first.
        RoomUserEvent on = nextUserEvent(aliceSees, "bob@" + DOMAIN);
        assertEquals("on", on.getStatus());
        assertEquals("MODERATED", on.getNote());
        // Must be the very connection object alice started, not an equal one.
        assertTrue(on.getRoomConnection() == alice.findConnection(room));

        RoomMsg m = new RoomMsg();
        m.setFrom(new iIMQueue(bob.getCurrentUser()));
        m.addTo(room);
        m.setContentType("net/chat");
        m.setBody("hi all");
        bob.addMsg(m);
        assertEquals("hi all", ((MessageEvent) aliceSees.next(MessageEvent.class)).getMsg().getBody());

        bobs.stop();
        assertEquals("off", nextUserEvent(aliceSees, "bob@" + DOMAIN).getStatus());
    }

    private RoomUserEvent nextUserEvent(Events ev, String uid) throws InterruptedException {
        while (true) {
            RoomUserEvent e = (RoomUserEvent) ev.next(RoomUserEvent.class);
            if (e.getUID().equals(uid)) {
                return e;
            }
        }
    }

    @Test
    public void topicPostAndDeleteReachTheSubscriber() throws Exception {
        ConnectionFactory alice = login("alice", "apw");
        ConnectionFactory bob = login("bob", "bpw");
        Topic topic = new Topic("news", DOMAIN);
        alice.addTopic(topic);
        bob.subscribe(topic, bob.getCurrentUser());
        Events ev = start(bob, topic);

        TopicMsg m = new TopicMsg();
        m.setFrom(new iIMQueue(alice.getCurrentUser()));
        m.addTo(topic);
        m.setContentType("net/html");
        m.setBody("<b>news</b>");
        alice.addMsg(m);
        MessageEvent added = (MessageEvent) ev.next(MessageEvent.class);
        assertEquals(m.getMsgid(), added.getMsg().getMsgid());
        assertEquals(topic.getUID(), added.getConnection().getDestination().getUID());

        alice.delMsg(topic, m);
        // The second element of the wrapped array is the MessageEvent.
        MessageEvent deleted = (MessageEvent) ((Object[]) ev.next(Object[].class))[1];
        assertEquals(m.getMsgid(), deleted.getMsgId());
    }

    @Test
    public void destinationAccessListRefusesAUserBelowItsLevel() throws Exception {
        ConnectionFactory alice = login("alice", "apw");
        ConnectionFactory bob = login("bob", "bpw");
        Room room = new Room("readonly", DOMAIN);
        alice.addRoom(room, false);
        DestinationAccessControlList acl = new DestinationAccessControlList();
        // Default level 2, alice 14. Bob asking for 6 is refused, while 2 passes. Alice's 14 is
        // also visible to bob.
        acl.setDefault(2);
        acl.add(alice.getCurrentUser(), 14);
        alice.setDestinationACL(acl, room);

        Destination[] rooms = new Destination[] {room};
        assertFalse(bob.checkDestinationACL(DOMAIN, rooms, 6)[0]);
        assertTrue(bob.checkDestinationACL(DOMAIN, rooms, 2)[0]);
        assertTrue(alice.checkDestinationACL(DOMAIN, rooms, 14)[0]);
        assertEquals(14, bob.getDestinationACL(room).getAccess(alice.getCurrentUser()));
    }

    @Test
    public void wrongPasswordFailsWithAuthenticationException() throws Exception {
        ConnectionFactory f = new ConnectionFactory(props("alice", "wrong", nms.getPort()));
        try {
            f.connect();
            fail("logged in with a wrong password");
        } catch (AuthenticationException e) {
            // A failed login leaves the factory unconnected. It is not in factories, so it is
            // never closed.
            assertFalse(f.isConnected());
        }
    }

    @Test
    public void sslLoginNeedsTheCertificateTrusted() throws Exception {
        final List asked = new ArrayList();
        SSLConnectionFactory refused = new SSLConnectionFactory(props("alice", "apw", nms.getSslPort()));
        try {
            // The first chain entry is the server's own certificate. Its subject comes from -dname
            // in keystore().
            refused.connect(new CertificateVerify() {
                public boolean doYouTrustCertificate(X509Certificate[] chain) {
                    asked.add(chain[0].getSubjectX500Principal().getName());
                    return false;
                }
            });
            fail("connected over SSL with a refused certificate");
        } catch (Exception e) {
            assertFalse(refused.isConnected());
        }
        assertEquals("CN=localhost", asked.get(0));

        SSLConnectionFactory trusted = new SSLConnectionFactory(props("alice", "apw", nms.getSslPort()));
        factories.add(trusted);
        trusted.connect(new CertificateVerify() {
            public boolean doYouTrustCertificate(X509Certificate[] chain) {
                return true;
            }
        });
        assertEquals("alice@" + DOMAIN, trusted.login().me.getUID());
    }
}
