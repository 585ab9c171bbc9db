// Stand-in for the messaging server (NMS): a small working server that answers the com.meltatra.im.net library
// over its wire (Request/Reply/Push on Java object streams), with users and groups from a properties file and all
// state in memory; also the server's static facade that the server plug-ins call (NMS.getName(), NMS.getRealm() ...).
package com.meltatra.im.server;

import com.meltatra.im.net.BooleanAccessControlList;
import com.meltatra.im.net.Config;
import com.meltatra.im.net.ConnectionEvent;
import com.meltatra.im.net.Destination;
import com.meltatra.im.net.DestinationAccessControlList;
import com.meltatra.im.net.Message;
import com.meltatra.im.net.Push;
import com.meltatra.im.net.QueueMsg;
import com.meltatra.im.net.Room;
import com.meltatra.im.net.Topic;
import com.meltatra.im.net.UserSearchReply;
import com.meltatra.im.net.UserStatus;
import com.meltatra.im.net.iIMGroup;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMQueue;
import com.meltatra.im.net.iIMUser;
import com.meltatra.im.util.HTMLConverter;
import com.sun.im.provider.AccessControlItem;
import com.sun.im.provider.AccessControlList;
import com.sun.im.service.AuthenticationException;
import com.sun.im.service.CollaborationException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class NMS {
    static final String VERSION = "1.0";

    /** Net message status codes sent back to the sender (3: stored for an offline recipient). */
    static final int DELIVERED = 0, READ = 1, OFFLINE = 3, UNKNOWN_RECIPIENT = -2;
    /** Destination access levels. */
    static final int READ_ACCESS = 2, WRITE = 6, MANAGE = 14;

    private static final String[] PRIVILEGES = {"admin", "rooms", "topics", "settings", "alerts", "watch"};

    /** The server the static facade answers for: the one started last. */
    private static volatile NMS current;
    private static final Map contexts = new Hashtable(); // destination address -> (provider key -> context)

    /** A user from the users file. */
    static class User {
        String id;
        String password;
        iIMUser principal;
        Set groups = new LinkedHashSet();
        Set privileges = new HashSet();

        boolean may(String privilege) {
            return privileges.contains("admin") || privileges.contains(privilege);
        }
    }

    /** A room or topic kept by the server. */
    static class Dest {
        Destination dest;
        boolean temporary;
        String owner;
        DestinationAccessControlList acl = new DestinationAccessControlList();
        Set subscribers = new LinkedHashSet(); // user ids
        List store = new ArrayList();          // a topic's messages
    }

    final String domain;
    private final Realm realm;
    private final Map users = new LinkedHashMap();        // id -> User
    private final Map groups = new LinkedHashMap();       // gid -> iIMGroup
    private final List sessions = new ArrayList();        // logged-in sessions
    private final Map status = new HashMap();             // user id -> UserStatus
    private final Map watchers = new HashMap();           // user id -> Set of NMSSession
    private final Map presenceACLs = new HashMap();       // user id -> BooleanAccessControlList
    private final Map settings = new HashMap();           // user id -> Properties
    private final Map destinations = new LinkedHashMap(); // room or topic UID -> Dest
    private final Map offline = new HashMap();            // user id -> List of queued Message

    private final ServerSocket server;
    private ServerSocket sslServer;
    private final List acceptors = new ArrayList();
    private volatile boolean closed;

    public NMS(int port, Properties users) throws IOException {
        this(port, users, -1, null, null);
    }

    /** Also listens for SSL on sslPort (0 = a free port) with the key in the keystore file. */
    public NMS(int port, Properties users, int sslPort, String keystore, String password) throws IOException {
        domain = users.getProperty("domain", "localhost").trim();
        readUsers(users);
        ServerConfig.setServerConfig(new ServerConfig(users));
        // the realm the plug-ins look users up in: the class named by iim_server.realm, else the users file
        try {
            realm = (Realm) Class.forName(users.getProperty("iim_server.realm", Realm.class.getName())).newInstance();
        } catch (Exception e) {
            throw new IOException("cannot make the realm: " + e, e);
        }
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        if (keystore != null) {
            try {
                KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
                InputStream in = new FileInputStream(keystore);
                try {
                    ks.load(in, password.toCharArray());
                } finally {
                    in.close();
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, password.toCharArray());
                SSLContext ctx = SSLContext.getInstance("TLS");
                ctx.init(kmf.getKeyManagers(), null, null);
                sslServer = ctx.getServerSocketFactory().createServerSocket(sslPort, 50, InetAddress.getLoopbackAddress());
            } catch (IOException e) {
                server.close();
                throw e;
            } catch (Exception e) {
                server.close();
                throw new IOException("cannot use keystore " + keystore + ": " + e, e);
            }
        }
        current = this;
        accept(server);
        if (sslServer != null) {
            accept(sslServer);
        }
        Log.out.info("NMS " + domain + " listening on port " + getPort()
                + (sslServer != null ? ", SSL port " + getSslPort() : ""));
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public int getSslPort() {
        return sslServer == null ? -1 : sslServer.getLocalPort();
    }

    /** Stops listening and ends every session. */
    public void close() {
        closed = true;
        try {
            server.close();
            if (sslServer != null) {
                sslServer.close();
            }
        } catch (IOException e) {
            Log.out.printStackTrace(e);
        }
        List all;
        synchronized (this) {
            all = new ArrayList(sessions);
        }
        for (Iterator i = all.iterator(); i.hasNext(); ) {
            ((NMSSession) i.next()).closeAfterFlush();
        }
        if (current == this) {
            current = null;
        }
    }

    private void accept(final ServerSocket ss) {
        Thread t = new Thread("NMS accept " + ss.getLocalPort()) {
            public void run() {
                while (!closed) {
                    try {
                        Socket s = ss.accept();
                        new NMSSession(NMS.this, s).start();
                    } catch (IOException e) {
                        if (!closed) {
                            Log.out.printStackTrace(e);
                        }
                    }
                }
            }
        };
        t.setDaemon(true);
        acceptors.add(t);
        t.start();
    }

    /** NMS usersFile port [sslPort keystoreFile keystorePassword] */
    public static void main(String[] args) throws Exception {
        if (args.length != 2 && args.length != 5) {
            System.err.println("usage: NMS <usersFile> <port> [sslPort keystoreFile keystorePassword]");
            System.exit(2);
        }
        Properties p = new Properties();
        InputStream in = new FileInputStream(args[0]);
        try {
            p.load(in);
        } finally {
            in.close();
        }
        NMS nms = args.length == 5
                ? new NMS(Integer.parseInt(args[1]), p, Integer.parseInt(args[2]), args[3], args[4])
                : new NMS(Integer.parseInt(args[1]), p);
        System.out.println("NMS " + nms.domain + " port " + nms.getPort()
                + (args.length == 5 ? " sslPort " + nms.getSslPort() : ""));
        for (Iterator i = nms.acceptors.iterator(); i.hasNext(); ) {
            ((Thread) i.next()).join();
        }
    }

    // ---- users file ----

    private void readUsers(Properties p) {
        for (Enumeration e = p.propertyNames(); e.hasMoreElements(); ) {
            String key = (String) e.nextElement();
            if (key.startsWith("user.") && key.lastIndexOf('.') > 5) {
                String id = key.substring(5, key.lastIndexOf('.'));
                if (!users.containsKey(id)) {
                    users.put(id, null);
                }
            } else if (key.startsWith("group.") && key.endsWith(".name")) {
                String gid = key.substring(6, key.length() - 5);
                iIMGroup g = new iIMGroup(gid, domain, p.getProperty(key).trim());
                g.setDistinguishedName("cn=" + gid + ",ou=groups," + searchBase(domain));
                groups.put(gid, g);
            }
        }
        for (Iterator i = new ArrayList(users.keySet()).iterator(); i.hasNext(); ) {
            String id = (String) i.next();
            User u = new User();
            u.id = id;
            u.password = p.getProperty("user." + id + ".password", "");
            u.groups.addAll(list(p.getProperty("user." + id + ".groups")));
            String privileges = p.getProperty("user." + id + ".privileges");
            if (privileges == null) {
                u.privileges.addAll(Arrays.asList(PRIVILEGES));
                u.privileges.remove("admin");
            } else {
                u.privileges.addAll(list(privileges));
            }
            u.principal = new iIMUser(id, domain, p.getProperty("user." + id + ".name", id).trim());
            u.principal.setDistinguishedName("uid=" + id + ",ou=people," + searchBase(domain));
            u.principal.setAttribute("dn", u.principal.getDistinguishedName()); // as a directory realm gives it
            u.principal.setAttribute("sunIMAllowForumManage", String.valueOf(u.may("rooms")));
            u.principal.setAttribute("sunIMAllowNewsManage", String.valueOf(u.may("topics")));
            u.principal.setAttribute("sunIMAllowUserSettings", String.valueOf(u.may("settings")));
            u.principal.setAttribute("sunIMAllowAlertsSend", String.valueOf(u.may("alerts")));
            u.principal.setAttribute("net.archive.enabled", p.getProperty("net.archive.enabled", "true"));
            users.put(id, u);
            for (Iterator g = u.groups.iterator(); g.hasNext(); ) {
                String gid = (String) g.next();
                if (!groups.containsKey(gid)) {
                    iIMGroup grp = new iIMGroup(gid, domain, gid);
                    grp.setDistinguishedName("cn=" + gid + ",ou=groups," + searchBase(domain));
                    groups.put(gid, grp);
                }
            }
        }
    }

    private static List list(String s) {
        List l = new ArrayList();
        if (s != null) {
            String[] parts = s.split(",");
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].trim().length() > 0) {
                    l.add(parts[i].trim());
                }
            }
        }
        return l;
    }

    static String searchBase(String domain) {
        return "o=" + domain;
    }

    // ---- look-ups ----

    static String localPart(String uid) {
        int at = uid.lastIndexOf('@');
        return at < 0 ? uid : uid.substring(0, at);
    }

    /** The user with this id or uid (id@domain of this server), or null. */
    synchronized User user(String uid) {
        if (uid == null) {
            return null;
        }
        int at = uid.lastIndexOf('@');
        if (at >= 0 && !uid.substring(at + 1).equalsIgnoreCase(domain)) {
            return null;
        }
        return (User) users.get(localPart(uid));
    }

    synchronized iIMGroup group(String gid) {
        if (gid == null) {
            return null;
        }
        if (gid.startsWith("g:")) {
            gid = gid.substring(2);
        }
        int at = gid.lastIndexOf('@');
        if (at >= 0 && !gid.substring(at + 1).equalsIgnoreCase(domain)) {
            return null;
        }
        return (iIMGroup) groups.get(localPart(gid));
    }

    /** Whether the principal (an access list entry) stands for the user, itself or through a group. */
    private boolean names(iIMPrincipal p, User u) {
        if (p instanceof iIMGroup) {
            iIMGroup g = group(p.getUID());
            return g != null && u.groups.contains(g.getName());
        }
        return user(p.getUID()) == u;
    }

    /** Wildcard match ('*' = any characters), ignoring case. */
    static boolean matches(String pattern, String value) {
        if (value == null) {
            return false;
        }
        String[] parts = pattern.split("\\*", -1);
        StringBuffer re = new StringBuffer();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                re.append(".*");
            }
            re.append(Pattern.quote(parts[i]));
        }
        return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value).matches();
    }

    // ---- sessions ----

    /** Checks the password; returns the user. */
    synchronized User authenticate(String name, String password) throws AuthenticationException {
        User u = user(name);
        if (u == null || !u.password.equals(password)) {
            throw new AuthenticationException("Invalid user name or password");
        }
        return u;
    }

    /** The session starts; other sessions of the same user are told SERVER_CLOSED and ended. */
    synchronized Config login(NMSSession s) {
        List old = sessionsOf(s.user.id);
        sessions.add(s);
        for (Iterator i = old.iterator(); i.hasNext(); ) {
            NMSSession o = (NMSSession) i.next();
            o.push(new Push(Push.CLOSED, null, new Integer(ConnectionEvent.SERVER_CLOSED)));
            end(o);
            o.closeAfterFlush();
        }
        Config c = new Config();
        c.me = s.user.principal;
        c.currentUser = s.user.principal;
        c.queues = new iIMQueue[] {new iIMQueue(s.user.principal)};
        List rooms = new ArrayList(), topics = new ArrayList();
        for (Iterator i = destinations.values().iterator(); i.hasNext(); ) {
            Dest d = (Dest) i.next();
            if (d.subscribers.contains(s.user.id)) {
                (d.dest instanceof Room ? rooms : topics).add(d.dest);
            }
        }
        c.rooms = (Room[]) rooms.toArray(new Room[rooms.size()]);
        c.topics = (Topic[]) topics.toArray(new Topic[topics.size()]);
        c.server = domain;
        c.servers = new String[0];
        c.userSettings = getUserSettings(s, s.user.principal);
        UserStatus now = currentStatus(s.user.id);
        if ((s.loginType == null || "1".equals(s.loginType)) && now.getStatus() == 2) {
            changeStatus(s.user, new UserStatus(1, "", now.getStatus()));
        }
        Log.out.info("login " + s.user.principal.getUID());
        return c;
    }

    private List sessionsOf(String id) {
        List l = new ArrayList();
        for (Iterator i = sessions.iterator(); i.hasNext(); ) {
            NMSSession s = (NMSSession) i.next();
            if (s.user.id.equals(id)) {
                l.add(s);
            }
        }
        return l;
    }

    /** The session ends: it leaves its rooms and watches; a user without sessions left goes offline. */
    synchronized void end(NMSSession s) {
        if (!sessions.remove(s)) {
            return;
        }
        for (Iterator i = new ArrayList(s.started.keySet()).iterator(); i.hasNext(); ) {
            stop(s, (String) i.next());
        }
        for (Iterator i = watchers.values().iterator(); i.hasNext(); ) {
            ((Set) i.next()).remove(s);
        }
        if (sessionsOf(s.user.id).isEmpty()) {
            UserStatus old = currentStatus(s.user.id);
            if (old.getStatus() != 2) {
                changeStatus(s.user, new UserStatus(2, "", old.getStatus()));
            }
        }
        Log.out.info("logout " + s.user.principal.getUID());
    }

    /** Sessions that have started a connection to the destination. */
    private List listeners(String destUid) {
        List l = new ArrayList();
        for (Iterator i = sessions.iterator(); i.hasNext(); ) {
            NMSSession s = (NMSSession) i.next();
            if (s.started.containsKey(destUid)) {
                l.add(s);
            }
        }
        return l;
    }

    private void pushAll(List to, Push p) {
        for (Iterator i = to.iterator(); i.hasNext(); ) {
            ((NMSSession) i.next()).push(p);
        }
    }

    // ---- connections ----

    synchronized void start(NMSSession s, String destUid, Destination dest, String note) throws CollaborationException {
        if (dest instanceof iIMQueue || (dest == null && !destinations.containsKey(destUid))) {
            if (user(destUid) != s.user) {
                throw new CollaborationException("Not your queue: " + destUid);
            }
            s.started.put(destUid, note);
            List queued = (List) offline.remove(s.user.id);
            for (Iterator i = queued == null ? Collections.EMPTY_LIST.iterator() : queued.iterator(); i.hasNext(); ) {
                Message m = (Message) i.next();
                pushAll(listeners(destUid), new Push(Push.MESSAGE, destUid, m));
                msgStatus(m, new iIMQueue(s.user.principal), DELIVERED);
            }
            return;
        }
        Dest d = (Dest) destinations.get(destUid);
        if (d == null && dest instanceof Room) {
            d = newDest(s, dest, true); // a room nobody added: kept while someone is in it
        }
        if (d == null) {
            throw new CollaborationException("No such destination: " + destUid);
        }
        require(s, d, READ_ACCESS);
        if (s.started.containsKey(destUid)) {
            if (d.dest instanceof Room && !String.valueOf(note).equals(String.valueOf(s.started.get(destUid)))) {
                s.started.put(destUid, note); // joined again with another note (moderated or not): the others see it
                pushAll(listeners(destUid), new Push(Push.ROOM_USER, destUid, new Object[] {s.user.principal.getUID(), "on", note}));
            }
            return;
        }
        if (d.dest instanceof Room) {
            List present = listeners(destUid);
            for (Iterator i = present.iterator(); i.hasNext(); ) {
                NMSSession o = (NMSSession) i.next();
                String state = isAway(o.user.id) ? "away" : "on";
                s.push(new Push(Push.ROOM_USER, destUid, new Object[] {o.user.principal.getUID(), state, o.started.get(destUid)}));
            }
            s.started.put(destUid, note);
            present.add(s);
            pushAll(present, new Push(Push.ROOM_USER, destUid, new Object[] {s.user.principal.getUID(), "on", note}));
        } else {
            s.started.put(destUid, note);
            for (Iterator i = d.store.iterator(); i.hasNext(); ) {
                s.push(new Push(Push.MESSAGE, destUid, i.next()));
            }
        }
    }

    synchronized void stop(NMSSession s, String destUid) {
        if (!s.started.containsKey(destUid)) {
            return;
        }
        String note = (String) s.started.remove(destUid);
        s.archive.remove(destUid);
        Dest d = (Dest) destinations.get(destUid);
        if (d != null && d.dest instanceof Room) {
            List present = listeners(destUid);
            pushAll(present, new Push(Push.ROOM_USER, destUid, new Object[] {s.user.principal.getUID(), "off", note}));
            if (d.temporary && present.isEmpty()) {
                destinations.remove(destUid);
            }
        }
    }

    // ---- messages ----

    synchronized void addMsg(NMSSession s, Message m) throws CollaborationException {
        if (m.getFrom() == null) {
            m.setFrom(new iIMQueue(s.user.principal));
        }
        Destination[] to = m.getTo();
        if (to.length == 0) {
            throw new CollaborationException("The message has no recipients");
        }
        for (int i = 0; i < to.length; i++) {
            if (!(to[i] instanceof iIMQueue)) {
                Dest d = (Dest) destinations.get(to[i].getUID());
                if (d == null) {
                    throw new CollaborationException("No such destination: " + to[i].getUID());
                }
                require(s, d, WRITE);
            }
        }
        route(m);
    }

    /** Hands the message to its recipients (from and the access checks already done). */
    synchronized void route(Message m) {
        Destination[] to = m.getTo();
        for (int i = 0; i < to.length; i++) {
            String uid = to[i].getUID();
            if (to[i] instanceof iIMQueue) {
                User u = user(uid);
                if (u == null) {
                    msgStatus(m, to[i], UNKNOWN_RECIPIENT);
                    continue;
                }
                String queue = u.principal.getUID();
                List l = listeners(queue);
                if (l.isEmpty()) {
                    List q = (List) offline.get(u.id);
                    if (q == null) {
                        offline.put(u.id, q = new ArrayList());
                    }
                    q.add(m);
                    msgStatus(m, to[i], OFFLINE);
                } else {
                    pushAll(l, new Push(Push.MESSAGE, queue, m));
                    msgStatus(m, to[i], DELIVERED);
                }
            } else {
                Dest d = (Dest) destinations.get(uid);
                if (d == null) {
                    continue;
                }
                if (d.dest instanceof Topic) {
                    d.store.add(m);
                }
                pushAll(listeners(uid), new Push(Push.MESSAGE, uid, m));
            }
        }
    }

    /** Tells the sender's sessions the message's status for one recipient. */
    private void msgStatus(Message m, Destination recipient, int code) {
        if (m.getFrom() == null) {
            return;
        }
        User sender = user(m.getFrom().getUID());
        if (sender != null) {
            pushAll(sessionsOf(sender.id), new Push(Push.MSG_STATUS, null,
                    new Object[] {m.getMsgid(), recipient, new Integer(code)}));
        }
    }

    synchronized void markRead(NMSSession s, Message m) {
        msgStatus(m, new iIMQueue(s.user.principal), READ);
    }

    synchronized void delMsg(NMSSession s, Topic t, Message m) throws CollaborationException {
        Dest d = existing(t);
        Message stored = null;
        for (Iterator i = d.store.iterator(); i.hasNext(); ) {
            Message x = (Message) i.next();
            if (x.getMsgid().equals(m.getMsgid())) {
                stored = x;
            }
        }
        if (stored == null) {
            throw new CollaborationException("No such message: " + m.getMsgid());
        }
        if (stored.getFrom() == null || user(stored.getFrom().getUID()) != s.user) {
            require(s, d, MANAGE);
        }
        d.store.remove(stored);
        pushAll(listeners(d.dest.getUID()), new Push(Push.DELETED, d.dest.getUID(), stored.getMsgid()));
    }

    // ---- presence ----

    private UserStatus currentStatus(String id) {
        UserStatus us = (UserStatus) status.get(id);
        return us == null ? new UserStatus(2, "", 2) : us;
    }

    private boolean isAway(String id) {
        int st = currentStatus(id).getStatus();
        return st == 3 || st == 4;
    }

    synchronized void setUserStatus(NMSSession s, int code, String reason) {
        UserStatus old = currentStatus(s.user.id);
        changeStatus(s.user, new UserStatus(code, reason, old.getStatus()));
        String roomState = code == 3 || code == 4 ? "away" : code == 1 ? "on" : null;
        if (roomState != null && isAway(s.user.id) != (old.getStatus() == 3 || old.getStatus() == 4)) {
            for (Iterator i = sessionsOf(s.user.id).iterator(); i.hasNext(); ) {
                NMSSession o = (NMSSession) i.next();
                for (Iterator r = o.started.keySet().iterator(); r.hasNext(); ) {
                    String uid = (String) r.next();
                    Dest d = (Dest) destinations.get(uid);
                    if (d != null && d.dest instanceof Room) {
                        pushAll(listeners(uid), new Push(Push.ROOM_USER, uid,
                                new Object[] {s.user.principal.getUID(), roomState, o.started.get(uid)}));
                    }
                }
            }
        }
    }

    private void changeStatus(User u, UserStatus us) {
        status.put(u.id, us);
        Set w = (Set) watchers.get(u.id);
        if (w == null) {
            return;
        }
        for (Iterator i = w.iterator(); i.hasNext(); ) {
            NMSSession o = (NMSSession) i.next();
            if (maySee(o.user, u)) {
                o.push(new Push(Push.USER_STATUS, null, new Object[] {u.principal.getUID(), us}));
            }
        }
    }

    /** Whether the viewer may see the user's presence (the user's presence access list). */
    private boolean maySee(User viewer, User u) {
        if (viewer == u) {
            return true;
        }
        BooleanAccessControlList acl = (BooleanAccessControlList) presenceACLs.get(u.id);
        if (acl == null) {
            return true;
        }
        boolean listed = false;
        for (Enumeration e = acl.entries(); e.hasMoreElements(); ) {
            listed |= names((iIMPrincipal) e.nextElement(), viewer);
        }
        return acl.getDefault() != listed;
    }

    synchronized UserStatus getUserStatus(NMSSession s, iIMQueue q, boolean watch) {
        User u = q == null ? null : user(q.getUID());
        if (u == null) {
            return new UserStatus(2, "", 2);
        }
        if (watch) {
            Set w = (Set) watchers.get(u.id);
            if (w == null) {
                watchers.put(u.id, w = new LinkedHashSet());
            }
            w.add(s);
        }
        return maySee(s.user, u) ? currentStatus(u.id) : new UserStatus(2, "", 2);
    }

    synchronized UserStatus[] getUserStatus(NMSSession s, iIMQueue[] q, boolean watch) {
        UserStatus[] r = new UserStatus[q.length];
        for (int i = 0; i < q.length; i++) {
            r[i] = getUserStatus(s, q[i], watch);
        }
        return r;
    }

    synchronized BooleanAccessControlList getUserACL(NMSSession s, iIMUser target) {
        User u = target == null ? s.user : user(target.getUID());
        return u == null ? null : (BooleanAccessControlList) presenceACLs.get(u.id);
    }

    synchronized void setUserACL(NMSSession s, iIMUser target, BooleanAccessControlList acl) throws CollaborationException {
        User u = target == null ? s.user : user(target.getUID());
        if (u == null) {
            throw new CollaborationException("Unknown user: " + target.getUID());
        }
        if (u != s.user && !s.user.may("admin")) {
            throw new CollaborationException("Not allowed to change the access list of " + u.principal.getUID());
        }
        presenceACLs.put(u.id, acl);
    }

    synchronized boolean[] checkUserACL(NMSSession s, iIMUser[] targets) {
        boolean[] r = new boolean[targets.length];
        for (int i = 0; i < targets.length; i++) {
            User u = targets[i] == null ? null : user(targets[i].getUID());
            r[i] = u != null && maySee(s.user, u);
        }
        return r;
    }

    // ---- directory ----

    synchronized iIMUser getiIMUser(String uid) {
        User u = user(uid);
        return u == null ? null : u.principal;
    }

    synchronized iIMUser[] getiIMUsersInGroup(String gid) throws CollaborationException {
        iIMGroup g = group(gid);
        if (g == null) {
            throw new CollaborationException("No such group: " + gid);
        }
        List l = new ArrayList();
        for (Iterator i = users.values().iterator(); i.hasNext(); ) {
            User u = (User) i.next();
            if (u.groups.contains(g.getName())) {
                l.add(u.principal);
            }
        }
        return (iIMUser[]) l.toArray(new iIMUser[l.size()]);
    }

    synchronized iIMGroup[] getGroups(String server) {
        if (server != null && server.length() > 0 && !server.equalsIgnoreCase(domain)) {
            return new iIMGroup[0];
        }
        return (iIMGroup[]) groups.values().toArray(new iIMGroup[groups.size()]);
    }

    synchronized boolean isMemberOf(iIMUser user, iIMGroup group) {
        User u = user == null ? null : user(user.getUID());
        iIMGroup g = group == null ? null : group(group.getUID());
        return u != null && g != null && u.groups.contains(g.getName());
    }

    synchronized UserSearchReply search(String pattern, boolean byId) {
        if (pattern == null || pattern.trim().length() == 0) {
            return new UserSearchReply(null, 3);
        }
        pattern = pattern.trim();
        List found = new ArrayList();
        for (Iterator i = users.values().iterator(); i.hasNext(); ) {
            User u = (User) i.next();
            String uid = u.principal.getUID();
            if (matches(pattern, u.id) || matches(pattern, uid)
                    || (!byId && matches(pattern, u.principal.getDisplayName()))) {
                found.add(u.principal);
            }
        }
        for (Iterator i = groups.values().iterator(); i.hasNext(); ) {
            iIMGroup g = (iIMGroup) i.next();
            if (matches(pattern, g.getName()) || matches(pattern, g.getUID())
                    || (!byId && matches(pattern, g.getDisplayName()))) {
                found.add(g);
            }
        }
        return new UserSearchReply((iIMPrincipal[]) found.toArray(new iIMPrincipal[found.size()]), 0);
    }

    synchronized iIMQueue[] getQueues(String host) {
        List l = new ArrayList();
        if (host == null || host.length() == 0 || host.equalsIgnoreCase(domain)) {
            for (Iterator i = users.values().iterator(); i.hasNext(); ) {
                l.add(new iIMQueue(((User) i.next()).principal));
            }
        }
        return (iIMQueue[]) l.toArray(new iIMQueue[l.size()]);
    }

    // ---- rooms and topics ----

    private Dest newDest(NMSSession s, Destination dest, boolean temporary) {
        Dest d = new Dest();
        d.dest = dest;
        d.temporary = temporary;
        d.owner = s.user.id;
        destinations.put(dest.getUID(), d);
        return d;
    }

    private Dest existing(Destination dest) throws CollaborationException {
        Dest d = dest == null ? null : (Dest) destinations.get(dest.getUID());
        if (d == null) {
            throw new CollaborationException("No such destination: " + dest);
        }
        return d;
    }

    /** The user's level on the destination: admin, else his own entry, else owner, else his groups', else the default. */
    private int level(User u, Dest d) {
        if (u.may("admin")) {
            return MANAGE;
        }
        int group = 0;
        for (Enumeration e = d.acl.entries(); e.hasMoreElements(); ) {
            iIMPrincipal p = (iIMPrincipal) e.nextElement();
            if (!(p instanceof iIMGroup) && names(p, u)) {
                return d.acl.getAccess(p);
            }
            if (p instanceof iIMGroup && names(p, u)) {
                group = Math.max(group, d.acl.getAccess(p));
            }
        }
        if (u.id.equals(d.owner)) {
            return MANAGE;
        }
        return group != 0 ? group : d.acl.getDefault();
    }

    private void require(NMSSession s, Dest d, int lvl) throws CollaborationException {
        if (level(s.user, d) < lvl) {
            throw new CollaborationException("Access denied to " + d.dest.getUID());
        }
    }

    synchronized void addDestination(NMSSession s, Destination dest, boolean temporary) throws CollaborationException {
        if (destinations.containsKey(dest.getUID())) {
            throw new CollaborationException(dest.getUID() + " already exists");
        }
        if (!temporary && !s.user.may(dest instanceof Room ? "rooms" : "topics")) {
            throw new CollaborationException("Not allowed to add " + (dest instanceof Room ? "rooms" : "topics"));
        }
        newDest(s, dest, temporary).acl.add(s.user.principal, MANAGE); // the creator's own entry: manage
    }

    synchronized void delDestination(NMSSession s, Destination dest) throws CollaborationException {
        Dest d = existing(dest);
        require(s, d, MANAGE);
        destinations.remove(d.dest.getUID());
        for (Iterator i = sessions.iterator(); i.hasNext(); ) {
            NMSSession o = (NMSSession) i.next();
            o.started.remove(d.dest.getUID());
            o.archive.remove(d.dest.getUID());
        }
    }

    /** Rooms or topics the user may read, matching the location (null, "" or "*" = any) and the pattern. */
    synchronized Destination[] find(NMSSession s, Class type, String location, String pattern, int lvl,
                                    boolean subscribed) {
        List l = new ArrayList();
        boolean any = location == null || location.length() == 0 || location.equals("*");
        for (Iterator i = destinations.values().iterator(); i.hasNext(); ) {
            Dest d = (Dest) i.next();
            Destination x = d.dest;
            if (!type.isInstance(x) || (!any && !location.equalsIgnoreCase(x.getLocation()))
                    || (subscribed && !d.subscribers.contains(s.user.id)) || level(s.user, d) < lvl) {
                continue;
            }
            boolean exact = pattern != null && pattern.indexOf('*') < 0;
            if (pattern == null || pattern.length() == 0 || pattern.equals("*")) {
                exact = false;
            } else if (!matches(pattern, x.getName()) && !matches(pattern, x.getFQName())
                    && !matches(pattern, x.getUID())) {
                continue;
            }
            if (d.temporary && !exact && !subscribed) {
                continue; // private rooms are found only by their exact name
            }
            l.add(x);
        }
        if (l.isEmpty()) {
            return null;
        }
        return type == Room.class ? (Destination[]) l.toArray(new Room[l.size()])
                : (Destination[]) l.toArray(new Topic[l.size()]);
    }

    synchronized Topic[] getTopics(NMSSession s, String domainOrName) {
        if (domainOrName == null || domainOrName.length() == 0 || domainOrName.equals("*")
                || domainOrName.equalsIgnoreCase(domain)) {
            return (Topic[]) find(s, Topic.class, null, "*", READ_ACCESS, false);
        }
        return (Topic[]) find(s, Topic.class, null, domainOrName, READ_ACCESS, false);
    }

    synchronized void subscribe(NMSSession s, Destination dest, iIMUser who, boolean on) throws CollaborationException {
        Dest d = existing(dest);
        User u = who == null ? s.user : user(who.getUID());
        if (u == null) {
            throw new CollaborationException("Unknown user: " + who.getUID());
        }
        if (u != s.user) {
            require(s, d, MANAGE);
        } else if (on) {
            require(s, d, READ_ACCESS);
        }
        if (on) {
            d.subscribers.add(u.id);
        } else {
            d.subscribers.remove(u.id);
        }
    }

    synchronized void saveDestinationProperties(NMSSession s, Destination dest) throws CollaborationException {
        Dest d = existing(dest);
        require(s, d, MANAGE);
        d.dest = dest;
    }

    synchronized DestinationAccessControlList getDestinationACL(Destination dest) throws CollaborationException {
        return existing(dest).acl;
    }

    synchronized void setDestinationACL(NMSSession s, DestinationAccessControlList acl, Destination dest)
            throws CollaborationException {
        Dest d = existing(dest);
        require(s, d, MANAGE);
        d.acl = acl == null ? new DestinationAccessControlList() : acl;
    }

    /** For each destination, whether the user (the one named first, when it names a user, else the caller) has the level. */
    synchronized boolean[] checkDestinationACL(NMSSession s, String location, Destination[] dests, int lvl)
            throws CollaborationException {
        // a location neither this server's domain nor a user, e.g. the client's own "local" topics
        if (location != null && location.length() > 0 && location.indexOf('@') < 0 && !location.equalsIgnoreCase(domain)) {
            throw new CollaborationException("Not a location of this server: " + location);
        }
        User u = location != null && location.indexOf('@') >= 0 && user(location) != null ? user(location) : s.user;
        boolean[] r = new boolean[dests == null ? 0 : dests.length];
        for (int i = 0; i < r.length; i++) {
            if (dests[i] instanceof iIMQueue) {
                r[i] = user(dests[i].getUID()) != null;
                continue;
            }
            Dest d = dests[i] == null ? null : (Dest) destinations.get(dests[i].getUID());
            r[i] = d != null && level(u, d) >= lvl;
        }
        return r;
    }

    // ---- settings ----

    synchronized Properties getUserSettings(NMSSession s, iIMUser who) {
        User u = who == null ? s.user : user(who.getUID());
        Properties p = new Properties();
        Properties stored = u == null ? null : (Properties) settings.get(u.id);
        if (stored != null) {
            p.putAll(stored);
        }
        return p;
    }

    synchronized void saveUserSettings(NMSSession s, iIMUser who, Properties p, boolean merge)
            throws CollaborationException {
        User u = who == null ? s.user : user(who.getUID());
        if (u == null) {
            throw new CollaborationException("Unknown user: " + who.getUID());
        }
        if ((u != s.user && !s.user.may("admin")) || !s.user.may("settings")) {
            throw new CollaborationException("Not allowed to save the settings of " + u.principal.getUID());
        }
        Properties stored = (Properties) settings.get(u.id);
        if (stored == null || !merge) {
            settings.put(u.id, stored = new Properties());
        }
        if (p != null) {
            stored.putAll(p);
        }
    }

    // ---- the facade the server plug-ins call ----

    /** The running server, or null. */
    static NMS current() {
        return current;
    }

    /** The server's name: its domain. */
    public static String getName() {
        NMS n = current;
        return n != null ? n.domain : ServerConfig.getServerConfig().getSetting("domain", "localhost");
    }

    public static Realm getRealm() {
        NMS n = current;
        return n != null ? n.realm : new Realm();
    }

    /** Where access lists and policy live: 1 = the identity service, 0 = this server (setting iim_server.aclstore). */
    public static int getAclStore() {
        return Integer.parseInt(ServerConfig.getServerConfig().getSetting("iim_server.aclstore", "0").trim());
    }

    public static String convertHTMLtoText(String html) {
        return new HTMLConverter().convertToText(html);
    }

    /** The directory name of a user (or group) of this server. */
    public static String getDistinguishedName(String uid) throws RealmException {
        NMS n = current;
        if (n == null) {
            throw new RealmException("The server is not running");
        }
        iIMPrincipal p = n.getiIMUser(uid);
        if (p == null) {
            p = n.group(uid);
        }
        if (p == null) {
            throw new RealmException("Unknown user: " + uid);
        }
        return p.getDistinguishedName();
    }

    /** The access list of a room or topic, by its UID or its address (name@domain); null when there is none. */
    public static AccessControlList getAccessControlList(String destAddr) {
        NMS n = current;
        return n == null ? null : n.accessControlList(destAddr);
    }

    private synchronized AccessControlList accessControlList(String addr) {
        Dest d = (Dest) destinations.get(addr);
        if (d == null) {
            d = (Dest) destinations.get("room-" + addr);
        }
        if (d == null) {
            return null;
        }
        final int dflt = d.acl.getDefault();
        final Vector items = new Vector();
        for (Enumeration e = d.acl.entries(); e.hasMoreElements(); ) {
            iIMPrincipal p = (iIMPrincipal) e.nextElement();
            AccessControlItem item = new AccessControlItem();
            item.access = d.acl.getAccess(p);
            iIMPrincipal known = p instanceof iIMGroup ? (iIMPrincipal) group(p.getUID()) : getiIMUser(p.getUID());
            item.subjectDistinguishedName = known != null ? known.getDistinguishedName() : p.getDistinguishedName();
            items.addElement(item);
        }
        return new AccessControlList() {
            public int getDefaultAccess() {
                return dflt;
            }

            public Enumeration getAccessControlItems() {
                return items.elements();
            }
        };
    }

    public static Object getDestinationContext(String addr, String providerKey) {
        Map m = (Map) contexts.get(addr);
        return m == null ? null : m.get(providerKey);
    }

    public static void setDestinationContext(String addr, String providerKey, Object ctx) {
        synchronized (contexts) {
            Map m = (Map) contexts.get(addr);
            if (m == null) {
                contexts.put(addr, m = new Hashtable());
            }
            if (ctx == null) {
                m.remove(providerKey);
            } else {
                m.put(providerKey, ctx);
            }
        }
    }

    /** Delivers a message that the server itself sends (NMSUser.send). */
    void send(QueueMsg m, iIMUser to) {
        if (m.getTo().length == 0) {
            m.addTo(new iIMQueue(to));
        }
        route(m);
    }
}
