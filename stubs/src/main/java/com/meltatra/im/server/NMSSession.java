// Part of the stand-in messaging server (see NMS): one client's socket. It reads Requests, answers each with a Reply
// and writes the server's Pushes, on Java object streams.
package com.meltatra.im.server;

import com.meltatra.im.net.BooleanAccessControlList;
import com.meltatra.im.net.Destination;
import com.meltatra.im.net.DestinationAccessControlList;
import com.meltatra.im.net.Message;
import com.meltatra.im.net.Push;
import com.meltatra.im.net.Reply;
import com.meltatra.im.net.Request;
import com.meltatra.im.net.Room;
import com.meltatra.im.net.Topic;
import com.meltatra.im.net.iIMGroup;
import com.meltatra.im.net.iIMQueue;
import com.meltatra.im.net.iIMUser;
import com.meltatra.im.util.StringUtility;
import com.sun.im.service.CollaborationException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

class NMSSession extends Thread {
    private static final Object CLOSE = new Object();

    private final NMS nms;
    private final Socket socket;
    private final LinkedBlockingQueue out = new LinkedBlockingQueue();
    private final List deferred = new ArrayList();
    private boolean answering;
    private boolean closing;

    /** Set by connect. */
    NMS.User user;
    /** net.login of the connect: "1", or none as the desktop client sends, is a normal login, which publishes presence */
    String loginType;
    /** Started connections: destination UID -> note. */
    final Map started = new LinkedHashMap();
    /** Destinations whose conversation this session archives. */
    final Set archive = new HashSet();

    NMSSession(NMS nms, Socket socket) {
        super("NMS session " + socket.getRemoteSocketAddress());
        this.nms = nms;
        this.socket = socket;
        setDaemon(true);
    }

    public void run() {
        try {
            socket.setTcpNoDelay(true);
            final ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            oos.flush();
            Thread writer = new Thread(getName() + " writer") {
                public void run() {
                    write(oos);
                }
            };
            writer.setDaemon(true);
            writer.start();
            ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(socket.getInputStream()));
            while (true) {
                Request r = (Request) ois.readObject();
                synchronized (this) {
                    answering = true;
                }
                Object result = null;
                Exception error = null;
                try {
                    result = handle(r.op, r.args == null ? new Object[0] : r.args);
                } catch (CollaborationException e) {
                    error = e;
                } catch (Exception e) {
                    Log.out.printStackTrace(e);
                    error = new CollaborationException(r.op + ": " + e);
                }
                synchronized (this) {
                    out.add(new Reply(r.id, result, error));
                    out.addAll(deferred);
                    deferred.clear();
                    answering = false;
                }
                if ("close".equals(r.op)) {
                    closeAfterFlush();
                }
            }
        } catch (EOFException e) {
            // the client went away
        } catch (SocketException e) {
            // closed
        } catch (Exception e) {
            if (!closing) {
                Log.out.printStackTrace(e);
            }
        } finally {
            if (user != null) {
                nms.end(this);
            }
            closeAfterFlush();
        }
    }

    private void write(ObjectOutputStream oos) {
        try {
            while (true) {
                Object o = out.take();
                if (o == CLOSE) {
                    break;
                }
                oos.writeObject(o);
                oos.reset();
                oos.flush();
            }
        } catch (Exception e) {
            if (!closing) {
                Log.out.debug("write failed: " + e);
            }
        }
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** Sends an event; while a request is being answered, events for this client follow the reply. */
    synchronized void push(Push p) {
        if (closing) {
            return;
        }
        if (answering) {
            deferred.add(p);
        } else {
            out.add(p);
        }
    }

    /** Closes the socket once everything queued is written. */
    synchronized void closeAfterFlush() {
        if (!closing) {
            closing = true;
            if (answering) {
                deferred.add(CLOSE);
            } else {
                out.add(CLOSE);
            }
        }
    }

    private NMS.User requireUser() throws CollaborationException {
        if (user == null) {
            throw new CollaborationException("Not logged in");
        }
        return user;
    }

    private static boolean bool(Object o) {
        return ((Boolean) o).booleanValue();
    }

    /** Answers one ConnectionFactory operation. */
    private Object handle(String op, Object[] a) throws CollaborationException {
        if (op.equals("connect")) {
            String name = a[0] == null ? "" : (String) a[0];
            String local = StringUtility.unquoteSpecialCharacters(StringUtility.getLocalPartFromAddress(name));
            String domain = StringUtility.getDomainFromAddress(name, null);
            user = nms.authenticate(domain == null ? local : local + "@" + domain, (String) a[1]);
            loginType = (String) a[2];
            return null;
        }
        if (op.equals("getServerName")) {
            return nms.domain;
        }
        if (op.equals("getServerVersionDisplayString")) {
            return "NMS stand-in " + NMS.VERSION + " (" + nms.domain + ")";
        }
        if (op.equals("getNMSVersion")) {
            return NMS.VERSION;
        }
        if (op.equals("close")) {
            return null;
        }
        requireUser();
        if (op.equals("login")) {
            return nms.login(this);
        }
        if (op.equals("getCurrentUser")) {
            return user.principal;
        }
        if (op.equals("start")) {
            nms.start(this, (String) a[0], (Destination) a[1], (String) a[2]);
            return null;
        }
        if (op.equals("stop")) {
            nms.stop(this, (String) a[0]);
            return null;
        }
        if (op.equals("setArchive")) {
            synchronized (nms) {
                if (bool(a[1])) {
                    archive.add(a[0]);
                } else {
                    archive.remove(a[0]);
                }
            }
            return null;
        }
        if (op.equals("getServers")) {
            return new String[] {nms.domain};
        }
        if (op.equals("getQueues")) {
            return nms.getQueues((String) a[0]);
        }
        // messages
        if (op.equals("addMsg")) {
            nms.addMsg(this, (Message) a[0]);
            return null;
        }
        if (op.equals("markRead")) {
            nms.markRead(this, (Message) a[0]);
            return null;
        }
        if (op.equals("delMsg")) {
            nms.delMsg(this, (Topic) a[0], (Message) a[1]);
            return null;
        }
        // presence
        if (op.equals("setUserStatus")) {
            nms.setUserStatus(this, ((Integer) a[0]).intValue(), (String) a[1]);
            return null;
        }
        if (op.equals("getUserStatus")) {
            if (a[0] instanceof iIMQueue[]) {
                return nms.getUserStatus(this, (iIMQueue[]) a[0], bool(a[1]));
            }
            return nms.getUserStatus(this, (iIMQueue) a[0], bool(a[1]));
        }
        if (op.equals("getUserACL")) {
            return nms.getUserACL(this, (iIMUser) a[1]);
        }
        if (op.equals("setUserACL")) {
            nms.setUserACL(this, (iIMUser) a[1], (BooleanAccessControlList) a[2]);
            return null;
        }
        if (op.equals("checkUserACL")) {
            return nms.checkUserACL(this, (iIMUser[]) a[1]);
        }
        // directory
        if (op.equals("getiIMUserFromUID")) {
            return nms.getiIMUser((String) a[0]);
        }
        if (op.equals("getiIMUsersFromUIDs")) {
            String[] uids = (String[]) a[0];
            iIMUser[] r = new iIMUser[uids.length];
            for (int i = 0; i < uids.length; i++) {
                r[i] = nms.getiIMUser(uids[i]);
            }
            return r;
        }
        if (op.equals("getiIMGroupFromUID")) {
            return nms.group((String) a[0]);
        }
        if (op.equals("getiIMGroupsFromUIDs")) {
            String[] gids = (String[]) a[0];
            iIMGroup[] r = new iIMGroup[gids.length];
            for (int i = 0; i < gids.length; i++) {
                r[i] = nms.group(gids[i]);
            }
            return r;
        }
        if (op.equals("getiIMUsersInGroup")) {
            return nms.getiIMUsersInGroup((String) a[0]);
        }
        if (op.equals("getGroups")) {
            return nms.getGroups((String) a[0]);
        }
        if (op.equals("isMemberOf")) {
            return Boolean.valueOf(nms.isMemberOf((iIMUser) a[0], (iIMGroup) a[1]));
        }
        if (op.equals("searchForiIMUsers")) {
            return nms.search((String) a[1], bool(a[2]));
        }
        // rooms and topics
        if (op.equals("getRooms")) {
            return nms.find(this, Room.class, null, (String) a[0], 0, true);
        }
        if (op.equals("searchRooms")) {
            return nms.find(this, Room.class, (String) a[0], (String) a[1], NMS.READ_ACCESS, false);
        }
        if (op.equals("getManagedRooms")) {
            return nms.find(this, Room.class, null, (String) a[0], NMS.MANAGE, false);
        }
        if (op.equals("addRoom")) {
            nms.addDestination(this, (Room) a[0], bool(a[1]));
            return null;
        }
        if (op.equals("delRoom") || op.equals("delTopic")) {
            nms.delDestination(this, (Destination) a[0]);
            return null;
        }
        if (op.equals("getTopics")) {
            return nms.getTopics(this, (String) a[0]);
        }
        if (op.equals("searchTopics")) {
            return nms.find(this, Topic.class, (String) a[0], (String) a[1], NMS.READ_ACCESS, false);
        }
        if (op.equals("addTopic")) {
            nms.addDestination(this, (Topic) a[0], false);
            return null;
        }
        if (op.equals("subscribe") || op.equals("unsubscribe")) {
            nms.subscribe(this, (Destination) a[0], (iIMUser) a[1], op.equals("subscribe"));
            return null;
        }
        if (op.equals("saveDestinationProperties")) {
            nms.saveDestinationProperties(this, (Destination) a[0]);
            return null;
        }
        if (op.equals("getDestinationACL")) {
            return nms.getDestinationACL((Destination) a[0]);
        }
        if (op.equals("setDestinationACL")) {
            nms.setDestinationACL(this, (DestinationAccessControlList) a[0], (Destination) a[1]);
            return null;
        }
        if (op.equals("checkDestinationACL")) {
            return nms.checkDestinationACL(this, (String) a[0], (Destination[]) a[1], ((Integer) a[2]).intValue());
        }
        // server-wide privileges
        String privilege = op.equals("checkAdminACL") ? "admin" : op.equals("checkRoomsAddDelACL") ? "rooms"
                : op.equals("checkTopicsAddDelACL") ? "topics" : op.equals("checkSaveUserSettingsACL") ? "settings"
                : op.equals("checkSendAlertsACL") ? "alerts" : op.equals("checkWatchACL") ? "watch" : null;
        if (privilege != null) {
            return Boolean.valueOf(user.may(privilege));
        }
        // settings
        if (op.equals("getUserSettings")) {
            return nms.getUserSettings(this, (iIMUser) a[0]);
        }
        if (op.equals("saveUserSettings")) {
            nms.saveUserSettings(this, (iIMUser) a[0], (Properties) a[1], bool(a[2]));
            return null;
        }
        throw new CollaborationException("Unknown operation: " + op);
    }
}
