/*
 * Static helpers that build queue, topic and room messages, address them, and hand them to
 * ImManager.worker as tasks, so sending happens off the caller's thread. Other helpers build
 * Hashtables that carry a message body along with window position, size, background color, path,
 * images and files under the KEY_ names. Queue and reply messages also get an archive flag
 * computed from the user's archive options. deliverMessage is the only synchronous path; it goes
 * straight to the connection factory.
 */
package unnamed;

import com.meltatra.im.net.Connection;
import com.meltatra.im.net.Destination;
import com.meltatra.im.net.Message;
import com.meltatra.im.net.QueueMsg;
import com.meltatra.im.net.Room;
import com.meltatra.im.net.RoomMsg;
import com.meltatra.im.net.TopicMsg;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMQueue;
import com.meltatra.im.net.iIMUser;
import com.sun.im.service.CollaborationException;

import java.awt.Color;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

public class MessageFactory {

    /**
     * Default window origin and size; createDefaultUrlProperties uses them, giving 0, 0, 600 by
     * 165.
     */
    public static final int DEFAULT_POS_X = 0;

    public static final int DEFAULT_POS_Y = 0;

    public static final int DEFAULT_WIDTH = 600;

    public static final int DEFAULT_HEIGHT = 165;

    /**
     * Text forms of the defaults, which the window-table builders start from before converting
     * their int arguments.
     */
    private static final String DEFAULT_POS_X_TEXT = "0";

    private static final String DEFAULT_POS_Y_TEXT = "0";

    private static final String DEFAULT_WIDTH_TEXT = "600";

    private static final String DEFAULT_HEIGHT_TEXT = "165";

    // Time out period in milliseconds 1.25 min
    public static final long TIMEOUT_MS = 75L * 1000L;

    // Property keys
    public static final String KEY_AUTO_LAUNCH = "AUTO_LAUNCH";

    public static final String KEY_SOUND = "SOUND";

    public static final String KEY_SOUND_BYTES = "SOUND_BYTES";

    /**
     * The builders below write literal strings equal to these constants, so changing a constant
     * does not change the keys they write.
     */
    public static final String KEY_BODY = "BODY";

    public static final String KEY_PATH = "PATH";

    public static final String KEY_BACKCOLOR = "BACKCOLOR";

    public static final String KEY_FILES = "FILES";

    public static final String KEY_TYPE = "TYPE";

    public static final String KEY_LOCATION = "LOCATION";

    public static final String KEY_IMAGES = "IMAGES";

    public static final String KEY_POSX = "POSX";

    public static final String KEY_POSY = "POSY";

    public static final String KEY_WIDTH = "WIDTH";

    public static final String KEY_HEIGHT = "HEIGHT";

    public static final String KEY_OBJECT = "OBJECT";

    public static final String KEY_URL = "URL";

    public static final String KEY_CUSTOM = "CUSTOM";

    /**
     * Lowercase, unlike the other keys.
     */
    public static final String KEY_STORAGE = "storage";

    public static final String KEY_GETURL = "geturl";

    /**
     * Queued on the worker, so the caller returns before the message is posted.
     */
    public static final void postMessage(Message msg) {
        ImManager.worker
                .addRunnable(new PostMessageTask(msg));
    }

    /**
     * Runs on the caller's thread; a CollaborationException is printed and swallowed, so the
     * caller is not told of the failure.
     */
    public static final void deliverMessage(Message msg) {
        try {
            ImManager.connectionFactory.addMsg(msg);
        } catch (CollaborationException ex) {
            System.out.println(ex);
        }
    }

    /**
     * Copies the array into a Vector and delegates; like sendToRecipients it only addresses the
     * message and sends nothing.
     */
    public static final void sendToAll(Object to[], Message msg) {
        Vector notifyTo = new Vector();
        for (int i = 0; i < to.length; i++) {
            notifyTo.addElement(to[i]);
        }

        sendToRecipients(notifyTo, msg);
    }

    /**
     * A null vector does nothing. For a QueueMsg each element must be an iIMUser that is also an
     * iIMPrincipal, and each is wrapped in an iIMQueue; for a TopicMsg each element must be a
     * Destination. In both cases repeated UIDs are dropped, so a list holding the same UID twice
     * adds one addressee. Any other message type gets no addressees.
     */
    public static final void sendToRecipients(Vector notifyTo, Message msg) {
        if (notifyTo == null) {
            return;
        }
        if (msg instanceof QueueMsg) {
            Vector entries = new Vector();
            for (int i = 0; i < notifyTo.size(); i++) {
                iIMUser user = (iIMUser) notifyTo.elementAt(i);
                if (!entries.contains(((iIMPrincipal) user).getUID())) {
                    entries.addElement(((iIMPrincipal) user)
                            .getUID());
                    iIMQueue queue = new iIMQueue(user);
                    msg.addTo(queue);
                }
            }
            entries = null;
        } else if (msg instanceof TopicMsg) {
            Vector entries = new Vector();
            for (int i = 0; i < notifyTo.size(); i++) {
                Destination dest = (Destination) notifyTo
                        .elementAt(i);

                if (!entries.contains(dest.getUID())) {
                    entries.addElement(dest.getUID());
                    msg.addTo(dest);
                }
            }
        }
    }

    /**
     * Only builds the message: body [url, room], type net/wb, with no addressees and nothing sent.
     */
    public static final QueueMsg createRoomMessage(Object url, Room room) {
        QueueMsg msg = new QueueMsg();
        msg.setBody(new Object[] {
                url, room
        });
        msg.setContentType("net/wb");
        return msg;
    }

    /**
     * Same as sendInvite with no extra text and no data.
     */
    public static final void inviteUsers(iIMUser user[], Object reason,
            Room room, boolean skipSelf) {
        sendInvite(user, reason, null, null, room, skipSelf);
    }

    /**
     * The body array is always [reason, room, extra, data]. With skipSelf the current user's UID
     * is not addressed, so if that user is the only one in the array the message is dispatched
     * with no addressees.
     */
    public static final void sendInvite(iIMUser user[], Object reason,
            String extra, byte data[], Room room, boolean skipSelf) {
        Message msg = new QueueMsg();
        msg.setBody(new Object[] {
                reason, room, extra, data
        });
        msg.setContentType("net/invite");
        for (int i = 0; i < user.length; i++) {
            if (skipSelf
                    && ((iIMPrincipal) user[i]).getUID().equals(
                            ClientPolicy.getCurrentUid())) {
                continue;
            } else {
                msg.addTo(new iIMQueue(user[i]));
            }
        }

        dispatch(msg);
    }

    /**
     * Addressed to the connection's destination and queued through dispatch; createRoomMsg builds
     * the same message but only returns it.
     */
    public static final void sendRoomMessage(String contentType, Object value,
            Connection conn) {
        Message msg = new RoomMsg();
        msg.setContentType(contentType);
        msg.setBody(value);
        msg.addTo(conn.getDestination());
        dispatch(msg);
    }

    public static final RoomMsg createRoomMsg(String contentType, Object value,
            Connection conn) {
        RoomMsg msg = new RoomMsg();
        msg.setContentType(contentType);
        msg.setBody(value);
        msg.addTo(conn.getDestination());
        return msg;
    }

    public static final void dispatch(Message message) {
        ImManager.worker
                .addRunnable(new MessageSaveTask(message));
    }

    /**
     * Gives the task a clone of the Vector, so later changes to the caller's Vector do not affect
     * the queued task; the elements themselves are shared.
     */
    public static final void dispatchTo(Message message, Vector to) {
        ImManager.worker
                .addRunnable(new MessageSaveTask(message, (Vector) to
                        .clone()));
    }

    /**
     * BACKCOLOR holds the packed ARGB int of the color, so color must not be null; PATH is stored
     * only when it is not null.
     */
    public static final Hashtable createColorProperties(Object body, Color color,
            String path, Hashtable images, Hashtable files) {
        Hashtable hash = new Hashtable(3);
        hash.put("BODY", body);
        hash.put("BACKCOLOR", new Integer(color.getRGB()));
        if (path != null) {
            hash.put("PATH", path);
        }
        if (images != null) {
            hash.put("IMAGES", images);
        }
        if (files != null) {
            hash.put("FILES", files);
        }
        return hash;
    }

    public static final Hashtable createWindowProperties(Object body, int x,
            int y, int width, int height, Color color, String path,
            Hashtable images, Hashtable files) {
        // Each int becomes its decimal string, for example width 600 becomes "600", since the
        // window tables store positions and sizes as text.
        String xs = MessageFactory.DEFAULT_POS_X_TEXT;
        String ys = MessageFactory.DEFAULT_POS_Y_TEXT;
        String w = MessageFactory.DEFAULT_WIDTH_TEXT;
        String hs = MessageFactory.DEFAULT_HEIGHT_TEXT;
        try {
            xs = Integer.toString(x);
            ys = Integer.toString(y);
            w = Integer.toString(width);
            hs = Integer.toString(height);
        } catch (Exception ex) {
            System.out.println(ex);
        }
        return createWindowPropertiesFromStrings(body, xs, ys, w, hs, color,
                path, images, files);
    }

    /**
     * Like createColorProperties, a null path is left out rather than stored.
     */
    public static final Hashtable createWindowPropertiesFromStrings(Object body,
            String x, String y, String width, String height, Color color,
            String path, Hashtable images, Hashtable files) {
        Hashtable hashpos = new Hashtable(9);
        hashpos.put("BODY", body);
        hashpos.put("POSX", x);
        hashpos.put("POSY", y);
        hashpos.put("WIDTH", width);
        hashpos.put("HEIGHT", height);
        // The color is stored as its packed int from getRGB, so a null color throws.
        hashpos.put("BACKCOLOR", new Integer(color.getRGB()));
        if (path != null) {
            hashpos.put("PATH", path);
        }
        if (images != null) {
            hashpos.put("IMAGES", images);
        }
        if (files != null) {
            hashpos.put("FILES", files);
        }
        return hashpos;
    }

    /**
     * Holds only BODY; use createUrlWindowProperties when position and size are needed.
     */
    public static final Hashtable createUrlBody(URL url) {
        Hashtable hash = new Hashtable();
        hash.put("BODY", url);
        return hash;
    }

    public static final Hashtable createUrlWindowProperties(URL url, int x,
            int y, int width, int height) {
        String xs = MessageFactory.DEFAULT_POS_X_TEXT;
        String ys = MessageFactory.DEFAULT_POS_Y_TEXT;
        String w = MessageFactory.DEFAULT_WIDTH_TEXT;
        String h = MessageFactory.DEFAULT_HEIGHT_TEXT;
        try {
            xs = Integer.toString(x);
            ys = Integer.toString(y);
            w = Integer.toString(width);
            h = Integer.toString(height);
        } catch (Exception ex) {
            System.out.println(ex);
        }
        return createUrlWindowTable(url, xs, ys, w, h);
    }

    /**
     * Like the color window table but without BACKCOLOR, PATH, IMAGES or FILES.
     */
    public static final Hashtable createUrlWindowTable(URL url, String x,
            String y, String width, String height) {
        Hashtable hashpos = new Hashtable(5);
        hashpos.put("BODY", url);
        hashpos.put("POSX", x);
        hashpos.put("POSY", y);
        hashpos.put("WIDTH", width);
        hashpos.put("HEIGHT", height);
        return hashpos;
    }

    public static final Hashtable createDefaultUrlProperties(URL card) {
        return createUrlWindowProperties(card, MessageFactory.DEFAULT_POS_X,
                MessageFactory.DEFAULT_POS_Y, MessageFactory.DEFAULT_WIDTH,
                MessageFactory.DEFAULT_HEIGHT);
    }

    /**
     * The content type is set before applyArchiveFlag, which reads it and would throw on null.
     */
    public static final QueueMsg createQueueMessage(Object value,
            String contentType, String subject, boolean reply,
            long refreshRate) {
        QueueMsg msg = new QueueMsg();
        msg.setReplyAllowed(reply);
        msg.setRefreshRate(refreshRate);
        msg.setBody(value);
        msg.setContentType(contentType);
        msg.setSubject(subject);

        applyArchiveFlag(msg);

        return msg;
    }

    /**
     * Unlike createQueueMessage, no archive flag is applied here.
     */
    public static final Message createTopicMessage(Object value,
            String contentType, String subject, boolean reply,
            long refreshRate) {
        TopicMsg msg = new TopicMsg();
        msg.setReplyAllowed(reply);
        msg.setRefreshRate(refreshRate);
        msg.setBody(value);
        msg.setContentType(contentType);
        msg.setSubject(subject);
        return msg;
    }

    public static final QueueMsg createReplyMessage(Object value,
            String subject, Message orig) {
        return createTypedReplyMessage(value, subject, orig, "net/reply");
    }

    /**
     * Addressed back to the original sender, with the original message id as correlation id so the
     * reply can be matched to it.
     */
    public static final QueueMsg createTypedReplyMessage(Object value,
            String subject, Message orig, String contentType) {
        QueueMsg msg = new QueueMsg();
        msg.setContentType(contentType);
        msg.setBody(value);
        msg.setSubject(subject);
        msg.addTo(orig.getFrom());
        msg.setCorrelationMsgId(orig.getMsgid());

        applyArchiveFlag(msg);

        return msg;
    }

    /**
     * Bit 1 of the archive options must be set for anything to be archived. Poll and poll-reply
     * types then also need bit 8, and every other type needs bit 4. For example options 5 archives
     * ordinary messages but not polls, and options 9 does the reverse.
     */
    private final static void applyArchiveFlag(QueueMsg msg) {
        String contentType = msg.getContentType();
        int options = ConfigStore.getArchiveOptions(ClientPolicy
                .getUserSettings());
        boolean isArchive = false;
        if (contentType.equals("net/poll")
                || contentType.equals("net/pollreply")) {
            isArchive = (options & 8) != 0
                    && (options & 1) != 0;
        } else {
            isArchive = (options & 4) != 0
                    && (options & 1) != 0;
        }
        msg.setArchive(isArchive);
    }
}
