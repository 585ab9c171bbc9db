/*
 * Runs one client session over a single socket that carries serialized objects. connect() opens
 * the socket and starts two threads: a reader that files each Reply by its request id and queues
 * each Push, and a dispatcher that takes Pushes off that queue in order and sends them to
 * per-destination connections or to the status listeners. Every server operation goes through
 * call(), which writes a numbered Request under the factory lock and then waits on the replies map
 * for the Reply with that id. connect() must succeed before any operation, and login() stores the
 * Config that some getters fall back on.
 */
package com.meltatra.im.net;

import com.meltatra.im.util.HostPort;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.TimeoutException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A user's session with the messaging server: one socket carrying Requests (answered by Replies with the same id)
 * and the server's Pushes, which are handed to the listeners in order on the factory's own dispatch thread.
 * Properties: net.nms (host[:port]), net.user, net.password, net.login (the login type).
 */
public class ConnectionFactory {
    public static final String VERSION = "1.0";

    /**
     * Handed to HostPort together with the net.nms value when the server address is resolved.
     */
    static final int DEFAULT_PORT = 49999;
    /**
     * Milliseconds allowed for the TCP connect in createSocket.
     */
    private static final int CONNECT_TIMEOUT = 30000;
    /**
     * Milliseconds call() waits for one reply, counted from after the request is written; when it
     * runs out, a TimeoutException is thrown.
     */
    private static final long REPLY_TIMEOUT = 60000;

    protected Properties props;
    /**
     * The current socket, closed by shutdown(); the reader also checks it is set before it reports
     * a lost link.
     */
    private Socket socket;
    /**
     * Requests are written only while the factory lock is held, so requests from different threads
     * never interleave on the stream.
     */
    private ObjectOutputStream out;
    /**
     * Read without locking by call() and isConnected(); it becomes false after shutdown() or when
     * the reader of the current session ends.
     */
    private volatile boolean connected;
    /**
     * Set by close() and shutdown() so that the reader does not treat an intended close as a lost
     * connection.
     */
    private volatile boolean closing;
    /**
     * Last request id handed out; it is incremented under the factory lock, so the first request
     * gets id 1.
     */
    private int nextId;
    /**
     * Replies by request id: the reader fills the map and call() drains it, and it is also the
     * monitor that waiting callers sleep on.
     */
    private final Map replies = new HashMap();
    /**
     * The queue of the current socket; each reader compares its own queue with this one to tell
     * whether it still belongs to the live session.
     */
    private LinkedBlockingQueue events;

    /**
     * Set only by a successful login(); getCurrentUser and getServerName fall back on it.
     */
    private Config config;
    /**
     * Cached after the first non-null answer from the server.
     */
    private String serverName;
    private String versionDisplay;
    private String nmsVersion;

    /**
     * Connections by destination UID, guarded by the map itself because the dispatcher reads it
     * while other threads add or remove entries.
     */
    private final Map connections = new HashMap();
    /**
     * Each listener list is copied with toArray before delivery, so a listener can add or remove
     * listeners while it is being called.
     */
    private final Vector connectionStatusListeners = new Vector();
    private final Vector userStatusListeners = new Vector();
    private final Vector msgStatusListeners = new Vector();

    public ConnectionFactory(Properties props) {
        this.props = props;
    }

    /** Opens the socket and authenticates with net.user, net.password and net.login. */
    public void connect() throws IOException, CollaborationException {
        // net.nms defaults to localhost.
        HostPort nms = new HostPort(props.getProperty("net.nms", "localhost"), DEFAULT_PORT);
        Socket s = createSocket(nms.getHostName(), nms.getPort());
        // If setup or authentication fails after the socket exists, the socket is shut down before
        // the exception is passed on.
        try {
            open(s);
            // The connect request carries three arguments in this order: user, password and login
            // type.
            call("connect", new Object[] {props.getProperty("net.user"), props.getProperty("net.password"),
                    props.getProperty("net.login")});
        } catch (IOException e) {
            shutdown();
            throw e;
        } catch (CollaborationException e) {
            shutdown();
            throw e;
        }
    }

    /** The socket to the server; SSLConnectionFactory makes an SSL one. */
    protected Socket createSocket(String host, int port) throws IOException {
        Socket s = new Socket();
        // Disables Nagle's algorithm, so each small flushed request is sent at once instead of
        // being held back to be merged.
        s.setTcpNoDelay(true);
        s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
        return s;
    }

    private void open(Socket s) throws IOException {
        socket = s;
        // The output stream is created and flushed before the input stream, because the
        // ObjectInputStream constructor blocks until it reads the peer's stream header; if both
        // sides opened their input first, each would wait on the other.
        out = new ObjectOutputStream(s.getOutputStream());
        out.flush();
        final ObjectInputStream in = new ObjectInputStream(s.getInputStream());
        // Reset for this socket, so a factory that was closed earlier can be connected again.
        closing = false;
        connected = true;
        // Each socket gets a fresh queue, so the reader and dispatcher of an earlier socket keep
        // their own queue and never feed or drain this one.
        final LinkedBlockingQueue queue = new LinkedBlockingQueue();
        events = queue;
        Thread reader = new Thread("ConnectionFactory reader") {
            public void run() {
                read(in, queue);
            }
        };
        // Daemon threads, so a session that is never closed does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
        Thread dispatcher = new Thread("ConnectionFactory dispatcher") {
            public void run() {
                dispatch(queue);
            }
        };
        dispatcher.setDaemon(true);
        dispatcher.start();
    }

    private void read(ObjectInputStream in, LinkedBlockingQueue queue) {
        // Records whether the server itself announced the end, so that no second, synthetic close
        // event is queued.
        boolean serverClosed = false;
        try {
            while (true) {
                Object o = in.readObject();
                // Replies skip the queue and wake every waiting caller; each caller looks only for
                // its own id.
                if (o instanceof Reply) {
                    synchronized (replies) {
                        replies.put(new Integer(((Reply) o).id), o);
                        replies.notifyAll();
                    }
                } else if (o instanceof Push) {
                    // Pushes keep their arrival order on the queue; objects of any other type are
                    // ignored.
                    serverClosed |= Push.CLOSED.equals(((Push) o).kind);
                    queue.put(o);
                }
            }
        } catch (Exception e) {
            // the socket closed or broke
        }
        boolean lost;
        synchronized (this) {
            // A loss is reported only when the socket exists, nobody closed it on purpose, the
            // server sent no CLOSED push, and this reader still owns the current session. For
            // example, the reader of an old socket after a reconnect sees queue != events and
            // stays silent.
            lost = socket != null && !closing && !serverClosed && queue == events;
            // connected is cleared only for the current session, so a stale reader cannot mark a
            // newer session as down.
            if (queue == events) {
                connected = false;
            }
        }
        // Wakes callers blocked in call(), so they see connected is false at once instead of
        // waiting out the full timeout.
        synchronized (replies) {
            replies.notifyAll();
        }
        if (lost) {
            // A synthetic CLOSED push whose data is CONNECTION_LOST, so listeners hear of the drop
            // through the same path as a server close.
            queue.add(new Push(Push.CLOSED, null, new Integer(ConnectionEvent.CONNECTION_LOST)));
        }
        // The queue itself, as the last element, is the end marker: the dispatcher stops only
        // after every earlier push has been handled.
        queue.add(queue);
    }

    private void dispatch(LinkedBlockingQueue queue) {
        while (true) {
            Object o;
            try {
                // Blocks until a push or the end marker arrives; an interrupt also ends the
                // thread.
                o = queue.take();
            } catch (InterruptedException e) {
                return;
            }
            // Compared by identity with the queue, so no real push can be mistaken for the end
            // marker.
            if (o == queue) {
                return;
            }
            // A listener's runtime exception is printed and the loop goes on, so one failing
            // listener does not stop later events.
            try {
                handle((Push) o);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    private void handle(Push p) {
        // These three kinds go only to a connection registered under p.destUid that is started;
        // any other is dropped without notice.
        if (Push.MESSAGE.equals(p.kind) || Push.DELETED.equals(p.kind) || Push.ROOM_USER.equals(p.kind)) {
            DestinationConnection c;
            synchronized (connections) {
                c = (DestinationConnection) connections.get(p.destUid);
            }
            if (c == null || !c.isStarted()) {
                return;
            }
            if (Push.MESSAGE.equals(p.kind)) {
                Message m = (Message) p.data;
                // The event's id is taken from the message itself.
                c.fireAdded(new MessageEvent(c, m, m.getMsgid()));
            } else if (Push.DELETED.equals(p.kind)) {
                // A deletion push carries only the deleted message's id, so the event has no
                // message.
                c.fireDeleted(new MessageEvent(c, null, (String) p.data));
            } else if (c instanceof RoomConnection) {
                // Room user data is three strings, passed to RoomUserEvent in order, and only a
                // RoomConnection receives them.
                Object[] d = (Object[]) p.data;
                c.fireRoomUser(new RoomUserEvent((RoomConnection) c, (String) d[0], (String) d[1], (String) d[2]));
            }
        } else if (Push.USER_STATUS.equals(p.kind)) {
            // Data layout: the user's uid, then the new UserStatus.
            Object[] d = (Object[]) p.data;
            UserEvent e = new UserEvent((String) d[0], (UserStatus) d[1]);
            Object[] ls = userStatusListeners.toArray();
            for (int i = 0; i < ls.length; i++) {
                ((UserStatusListener) ls[i]).userStatusChange(e);
            }
        } else if (Push.MSG_STATUS.equals(p.kind)) {
            // Data layout: the message id, the Destination, then the status code as an Integer.
            Object[] d = (Object[]) p.data;
            MessageStatusEvent e = new MessageStatusEvent((String) d[0], (Destination) d[1],
                    ((Integer) d[2]).intValue());
            Object[] ls = msgStatusListeners.toArray();
            for (int i = 0; i < ls.length; i++) {
                ((MsgStatusListener) ls[i]).msgStatusChange(e);
            }
        } else if (Push.CLOSED.equals(p.kind)) {
            // Data is the ConnectionEvent type, either sent by the server or the CONNECTION_LOST
            // that the reader queued.
            ConnectionEvent e = new ConnectionEvent(((Integer) p.data).intValue());
            Object[] ls = connectionStatusListeners.toArray();
            for (int i = 0; i < ls.length; i++) {
                ((ConnectionStatusListener) ls[i]).connectionLost(e);
            }
        }
    }

    /** Sends one request and waits for its reply. */
    Object call(String op, Object[] args) throws CollaborationException {
        Integer id;
        // Assigning the id and writing the request under one lock means ids reach the server in
        // increasing order and bytes from two requests never mix.
        synchronized (this) {
            if (!connected) {
                throw new CollaborationException("Not connected");
            }
            id = new Integer(++nextId);
            try {
                out.writeObject(new Request(id.intValue(), op, args));
                out.flush();
                // reset() clears the stream's table of objects already sent, so a later write of a
                // changed object sends its current state instead of a back-reference, and the
                // table does not grow with each request.
                out.reset();
            } catch (IOException e) {
                throw new CollaborationException(e.toString());
            }
        }
        Reply r;
        // The deadline is fixed once, and each wakeup waits only the time left: a caller woken
        // after 20000 ms by someone else's reply waits at most 40000 ms more.
        long end = System.currentTimeMillis() + REPLY_TIMEOUT;
        synchronized (replies) {
            // Removing the reply both claims it for this caller and keeps the map from growing.
            while ((r = (Reply) replies.remove(id)) == null) {
                long left = end - System.currentTimeMillis();
                // Checked before the deadline, so a dropped link reports a lost connection rather
                // than a timeout.
                if (!connected) {
                    throw new CollaborationException("Connection lost");
                }
                if (left <= 0) {
                    throw new TimeoutException("No answer from the server to " + op);
                }
                try {
                    replies.wait(left);
                } catch (InterruptedException e) {
                    throw new CollaborationException(e.toString());
                }
            }
        }
        // A CollaborationException from the server, including subclasses, is rethrown as is; any
        // other error is wrapped using its text.
        if (r.error instanceof CollaborationException) {
            throw (CollaborationException) r.error;
        }
        if (r.error != null) {
            throw new CollaborationException(r.error.toString());
        }
        return r.result;
    }

    /** call() for the operations that report no failure: null when it fails. */
    private Object quietCall(String op, Object[] args) {
        // Turns every CollaborationException, including a timeout or a lost link, into a null
        // result.
        try {
            return call(op, args);
        } catch (CollaborationException e) {
            return null;
        }
    }

    private synchronized void shutdown() {
        // closing is set before the socket closes, so the reader, which fails on the closed
        // socket, does not report a lost connection.
        closing = true;
        connected = false;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
        // Waiting callers are woken so they fail with "Connection lost" right away.
        synchronized (replies) {
            replies.notifyAll();
        }
    }

    /** Logs in and returns the session's configuration; null when it fails. */
    public Config login() {
        Config c = (Config) quietCall("login", new Object[0]);
        if (c != null) {
            config = c;
        }
        return c;
    }

    /** The live properties the factory was made with. */
    public Properties getAuthProperties() {
        return props;
    }

    /** Ends the session and closes the socket. */
    public void close() {
        // closing is set before the close request, so when the server drops the socket the reader
        // does not report that as a loss.
        closing = true;
        // The server is asked to end the session only while the link is up; after a drop, only the
        // local shutdown runs.
        if (connected) {
            quietCall("close", new Object[0]);
        }
        // The queue is captured before shutdown and given its own end marker, so the dispatcher
        // stops even if the reader has not finished; the reader's second marker is then never
        // taken.
        LinkedBlockingQueue q = events;
        shutdown();
        if (q != null) {
            q.add(q);
        }
    }

    public boolean isConnected() {
        return connected;
    }

    /** The server's domain. */
    public String getServerName() {
        // The server is asked until it gives an answer. A null answer falls back to the login
        // Config's server without caching it, so the next call asks again.
        if (serverName == null) {
            serverName = (String) quietCall("getServerName", new Object[0]);
            if (serverName == null && config != null) {
                return config.server;
            }
        }
        return serverName;
    }

    public String getServerVersionDisplayString() {
        // A null answer is not cached, so the next call asks the server again.
        if (versionDisplay == null) {
            versionDisplay = (String) quietCall("getServerVersionDisplayString", new Object[0]);
        }
        return versionDisplay;
    }

    public String getNMSVersion() {
        if (nmsVersion == null) {
            nmsVersion = (String) quietCall("getNMSVersion", new Object[0]);
        }
        return nmsVersion;
    }

    public String[] getServers() {
        return (String[]) quietCall("getServers", new Object[0]);
    }

    public iIMQueue[] getQueues(String host) throws CollaborationException {
        return (iIMQueue[]) call("getQueues", new Object[] {host});
    }

    public void addConnectionStatusListener(ConnectionStatusListener l) {
        connectionStatusListeners.addElement(l);
    }

    public void removeConnectionStatusListener(ConnectionStatusListener l) {
        connectionStatusListeners.removeElement(l);
    }

    public void addUserStatusListener(UserStatusListener l) {
        userStatusListeners.addElement(l);
    }

    public void removeUserStatusListener(UserStatusListener l) {
        userStatusListeners.removeElement(l);
    }

    public void addMsgStatusListener(MsgStatusListener l) {
        msgStatusListeners.addElement(l);
    }

    public void removeMsgStatusListener(MsgStatusListener l) {
        msgStatusListeners.removeElement(l);
    }

    /** The destination's connection: the existing one, or a new one (not started). */
    public Connection createConnection(Destination d) {
        // Looking up and inserting under the map's lock means concurrent callers get the same
        // connection for one UID; Room destinations get a RoomConnectionImpl, all others a
        // DestinationConnection.
        synchronized (connections) {
            Connection c = (Connection) connections.get(d.getUID());
            if (c == null) {
                c = d instanceof Room ? new RoomConnectionImpl(this, d) : new DestinationConnection(this, d);
                connections.put(d.getUID(), c);
            }
            return c;
        }
    }

    /** The destination's connection, or null. */
    public Connection findConnection(Destination d) {
        synchronized (connections) {
            return (Connection) connections.get(d.getUID());
        }
    }

    public void removeConnection(Destination d) {
        synchronized (connections) {
            // Once the entry is gone, the dispatcher drops this destination's pushes; stop() is
            // not called here.
            connections.remove(d.getUID());
        }
    }

    /** Sends the message to all of msg.getTo(). */
    public void addMsg(Message msg) throws CollaborationException {
        call("addMsg", new Object[] {msg});
    }

    /** Tells the sender that the message was read. */
    public void markRead(Message msg) {
        quietCall("markRead", new Object[] {msg});
    }

    /** Deletes a topic message; the topic's connections get messageDeleted. */
    public void delMsg(Topic topic, Message msg) throws CollaborationException {
        call("delMsg", new Object[] {topic, msg});
    }

    public void setUserStatus(int status, String reason) throws CollaborationException {
        call("setUserStatus", new Object[] {new Integer(status), reason});
    }

    /** The user's status; with watch, later changes come to the UserStatusListeners. */
    public UserStatus getUserStatus(iIMQueue q, boolean watch) {
        return (UserStatus) quietCall("getUserStatus", new Object[] {q, Boolean.valueOf(watch)});
    }

    public UserStatus[] getUserStatus(iIMQueue[] q, boolean watch) {
        return (UserStatus[]) quietCall("getUserStatus", new Object[] {q, Boolean.valueOf(watch)});
    }

    /** The user's presence access list (may be null). */
    public BooleanAccessControlList getUserACL(String server, iIMUser user) {
        return (BooleanAccessControlList) quietCall("getUserACL", new Object[] {server, user});
    }

    public void setUserACL(String server, iIMUser user, BooleanAccessControlList acl) throws CollaborationException {
        call("setUserACL", new Object[] {server, user, acl});
    }

    /** Whether the current user may see each user's presence. */
    public boolean[] checkUserACL(String server, iIMUser[] users) throws CollaborationException {
        return (boolean[]) call("checkUserACL", new Object[] {server, users});
    }

    public iIMUser getCurrentUser() {
        // Answered from the login Config when there is one; otherwise the server is asked on every
        // call.
        if (config != null) {
            return config.me;
        }
        return (iIMUser) quietCall("getCurrentUser", new Object[0]);
    }

    /** The user, or null if unknown. */
    public iIMUser getiIMUserFromUID(String uid) throws CollaborationException {
        return (iIMUser) call("getiIMUserFromUID", new Object[] {uid});
    }

    /** The users in the same order; null for an unknown uid. */
    public iIMUser[] getiIMUsersFromUIDs(String[] uids) {
        return (iIMUser[]) quietCall("getiIMUsersFromUIDs", new Object[] {uids});
    }

    public iIMGroup getiIMGroupFromUID(String gid) throws CollaborationException {
        return (iIMGroup) call("getiIMGroupFromUID", new Object[] {gid});
    }

    public iIMGroup[] getiIMGroupsFromUIDs(String[] gids) {
        return (iIMGroup[]) quietCall("getiIMGroupsFromUIDs", new Object[] {gids});
    }

    public iIMUser[] getiIMUsersInGroup(String gid) throws CollaborationException {
        return (iIMUser[]) call("getiIMUsersInGroup", new Object[] {gid});
    }

    public iIMGroup[] getGroups(String server) throws CollaborationException {
        return (iIMGroup[]) call("getGroups", new Object[] {server});
    }

    public boolean isMemberOf(iIMUser user, iIMGroup group) throws CollaborationException {
        return ((Boolean) call("isMemberOf", new Object[] {user, group})).booleanValue();
    }

    /** Searches users by name or, with byId, by exact id; '*' is a wildcard. */
    public UserSearchReply searchForiIMUsers(String base, String pattern, boolean byId) throws CollaborationException {
        return (UserSearchReply) call("searchForiIMUsers", new Object[] {base, pattern, Boolean.valueOf(byId)});
    }

    public Room[] getRooms(String filter) throws CollaborationException {
        return (Room[]) call("getRooms", new Object[] {filter});
    }

    public Room[] searchRooms(String domain, String pattern) throws CollaborationException {
        return (Room[]) call("searchRooms", new Object[] {domain, pattern});
    }

    /** The rooms the current user may manage. */
    public Room[] getManagedRooms(String filter) throws CollaborationException {
        return (Room[]) call("getManagedRooms", new Object[] {filter});
    }

    public void addRoom(Room room, boolean temporary) throws CollaborationException {
        call("addRoom", new Object[] {room, Boolean.valueOf(temporary)});
    }

    public void delRoom(Room room) throws CollaborationException {
        call("delRoom", new Object[] {room});
    }

    public Topic[] getTopics(String domain) throws CollaborationException {
        return (Topic[]) call("getTopics", new Object[] {domain});
    }

    public Topic[] searchTopics(String domain, String pattern) throws CollaborationException {
        return (Topic[]) call("searchTopics", new Object[] {domain, pattern});
    }

    public void addTopic(Topic topic) throws CollaborationException {
        call("addTopic", new Object[] {topic});
    }

    public void delTopic(Topic topic) throws CollaborationException {
        call("delTopic", new Object[] {topic});
    }

    /** Adds the destination to the user's persistent subscriptions. */
    public void subscribe(Destination d, iIMUser user) throws CollaborationException {
        call("subscribe", new Object[] {d, user});
    }

    public void unsubscribe(Destination d, iIMUser user) throws CollaborationException {
        call("unsubscribe", new Object[] {d, user});
    }

    /** Stores the values set with Destination.setProperty. */
    public void saveDestinationProperties(Destination d) throws CollaborationException {
        call("saveDestinationProperties", new Object[] {d});
    }

    public DestinationAccessControlList getDestinationACL(Destination d) throws CollaborationException {
        return (DestinationAccessControlList) call("getDestinationACL", new Object[] {d});
    }

    /** Replaces the destination's access list. */
    public void setDestinationACL(DestinationAccessControlList acl, Destination d) throws CollaborationException {
        call("setDestinationACL", new Object[] {acl, d});
    }

    /** Whether the current user has at least the level (2 read, 6 write, 14 manage) on each destination. */
    public boolean[] checkDestinationACL(String location, Destination[] dests, int level)
            throws CollaborationException {
        return (boolean[]) call("checkDestinationACL", new Object[] {location, dests, new Integer(level)});
    }

    private boolean check(String op, String server) throws CollaborationException {
        // Shared path of the check...ACL methods: one server argument, with the Boolean reply
        // unboxed.
        return ((Boolean) call(op, new Object[] {server})).booleanValue();
    }

    public boolean checkAdminACL(String server) throws CollaborationException {
        return check("checkAdminACL", server);
    }

    public boolean checkRoomsAddDelACL(String server) throws CollaborationException {
        return check("checkRoomsAddDelACL", server);
    }

    public boolean checkTopicsAddDelACL(String server) throws CollaborationException {
        return check("checkTopicsAddDelACL", server);
    }

    public boolean checkSaveUserSettingsACL(String server) throws CollaborationException {
        return check("checkSaveUserSettingsACL", server);
    }

    public boolean checkSendAlertsACL(String server) throws CollaborationException {
        return check("checkSendAlertsACL", server);
    }

    public boolean checkWatchACL(String server) throws CollaborationException {
        return check("checkWatchACL", server);
    }

    public Properties getUserSettings(iIMUser user) {
        return (Properties) quietCall("getUserSettings", new Object[] {user});
    }

    /** Stores the user's settings (null: the current user); merge overlays them on the stored ones. */
    public void saveUserSettings(iIMUser user, Properties p, boolean merge) throws CollaborationException {
        call("saveUserSettings", new Object[] {user, p, Boolean.valueOf(merge)});
    }
}
