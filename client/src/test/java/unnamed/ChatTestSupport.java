package unnamed;

import com.meltatra.im.net.Connection;
import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.Destination;
import com.meltatra.im.net.Message;
import com.meltatra.im.net.MessageEvent;
import com.meltatra.im.net.QueueMsg;
import com.meltatra.im.net.RoomListener;
import com.meltatra.im.net.RoomMsg;
import com.meltatra.im.net.RoomUserEvent;
import com.meltatra.im.net.iIMQueue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JTextPane;
import javax.swing.text.Document;

import static org.junit.Assert.fail;

/**
 * The chat and conference tests' part: what a library user's connection reports, clicks and typing on the event
 * thread, the open room of the client and its transcript as text.
 */
class ChatTestSupport extends UiSupport {
    /** Collects the messages and room presence a library user's connections report. */
    static class Inbox implements RoomListener {
        /**
         * Unbounded queue holding messages and presence events together in arrival order.
         */
        final LinkedBlockingQueue events = new LinkedBlockingQueue();

        public void roomStarted() {
        }

        public void roomUserStatusChange(RoomUserEvent e) {
            events.add(e);
        }

        public void messageAdded(MessageEvent e) {
            // Stores the message itself, not the event.
            events.add(e.getMsg());
        }

        public void messageDeleted(MessageEvent e) {
        }

        /** The next message of the content type, skipping other events; fails after 10 seconds. */
        Message next(String contentType) throws InterruptedException {
            while (true) {
                // The 10 seconds restart after each skipped event. The total wait can grow while
                // other events keep arriving.
                Object o = events.poll(10, TimeUnit.SECONDS);
                if (o == null) {
                    // fail throws, which ends the loop.
                    fail("no " + contentType);
                }
                // Skipped events are gone. A later call for another type or user will not see
                // them.
                if (o instanceof Message && contentType.equals(((Message) o).getContentType())) {
                    return (Message) o;
                }
            }
        }

        /** The next message of the content type from the user, skipping other events; fails after 10 seconds. */
        Message next(String contentType, String fromUid) throws InterruptedException {
            while (true) {
                // Messages of this type from other senders are discarded as well, e.g. a user's
                // own chat echoed back by the room.
                Message m = next(contentType);
                if (fromUid.equals(m.getFrom().getUID())) {
                    return m;
                }
            }
        }

        /** The next presence of the user in the room, skipping other events; fails after 10 seconds. */
        RoomUserEvent nextUser(String uid) throws InterruptedException {
            while (true) {
                Object o = events.poll(10, TimeUnit.SECONDS);
                if (o == null) {
                    fail("no presence of " + uid);
                }
                if (o instanceof RoomUserEvent && uid.equals(((RoomUserEvent) o).getUID())) {
                    return (RoomUserEvent) o;
                }
            }
        }
    }

    /** Starts the client as iIM.main does with uid, server and token and the further arguments. */
    static void startClient(String user, String[] more) throws Exception {
        // Three fixed arguments, then the rest. With {"autojoin", "plaza"} that makes five.
        String[] args = new String[3 + more.length];
        args[0] = "server=localhost:" + ClientTestSupport.server.getPort();
        args[1] = "uid=" + user;
        args[2] = "token=" + user;
        System.arraycopy(more, 0, args, 3, more.length);
        com.meltatra.im.client.iIM.main(args);
        waitShowing(Communicator.class);
    }

    /** Starts the user's connection to the destination (with the note, if any) and returns what it reports. */
    static Inbox listen(ConnectionFactory f, Destination d, String note) throws Exception {
        Inbox inbox = new Inbox();
        Connection c = f.createConnection(d);
        // The listener is added before start, so whatever the start reports reaches the inbox.
        c.addChangeListener(inbox);
        c.start(note);
        return inbox;
    }

    /** The user's own queue, started. */
    static Inbox queue(ConnectionFactory f) throws Exception {
        return listen(f, new iIMQueue(f.getCurrentUser()), null);
    }

    /** Sends a message as the library user: a RoomMsg to a room, else a QueueMsg. */
    static void send(ConnectionFactory f, Destination to, String contentType, Object body) throws Exception {
        // Queues get a QueueMsg; any other destination, such as a Room, gets a RoomMsg. The cast
        // sets the type of the conditional.
        Message m = to instanceof iIMQueue ? (Message) new QueueMsg() : new RoomMsg();
        // From is the sender's own queue. next(contentType, fromUid) filters on its UID.
        m.setFrom(new iIMQueue(f.getCurrentUser()));
        m.addTo(to);
        m.setContentType(contentType);
        m.setBody(body);
        f.addMsg(m);
    }

    /** Types the text into the room's compose area and presses Send, as the user does. */
    static void say(final RoomView v, final String text) throws Exception {
        onEdt(new Runnable() {
            public void run() {
                JTextPane editor = v.getComposePanel().getEditor().getEditor();
                editor.requestFocus();
                // JTextPane.replaceSelection applies the current input attributes, so formatting
                // switched on before, such as bold, applies to the text.
                editor.replaceSelection(text);
            }
        });
        click(v.sendButton);
    }

    /** The selected room of the showing chat frame whose room has the UID. */
    static RoomView room(final String uid) throws Exception {
        // A null uid accepts any selected room.
        return (RoomView) ClientTestSupport.waitFor(new Callable() {
            public Object call() {
                RoomFrame f = (RoomFrame) ClientTestSupport.showing(RoomFrame.class);
                RoomView v = f == null ? null : f.getRoomView().getSelectedRoom();
                return v != null && (uid == null || uid.equals(v.getRoom().getUID())) ? v : null;
            }
        }, 10000);
    }

    static String transcript(RoomView v) throws Exception {
        Document d = RoomView.getTranscriptPanelOf(v).getEditorPane().getDocument();
        // Document text only, without markup, so checks match plain words.
        return d.getText(0, d.getLength());
    }

    /** Waits until the room's transcript shows the text. */
    static void waitForText(final RoomView v, final String text) throws Exception {
        try {
            ClientTestSupport.waitFor(new Callable() {
                public Object call() throws Exception {
                    return Boolean.valueOf(transcript(v).indexOf(text) >= 0);
                }
            }, 10000);
        } catch (AssertionError e) {
            // waitFor fails with an AssertionError. It is rethrown with the transcript so a
            // failure shows what did arrive.
            throw new AssertionError("no \"" + text + "\" in: " + transcript(v));
        }
    }

    /** The first showing window of the type. */
    /** The showing button with the text in any window (dialogs and popup menus too). */
    static AbstractButton button(final String text) throws Exception {
        return (AbstractButton) ClientTestSupport.waitFor(new Callable() {
            public Object call() {
                Window[] ws = Window.getWindows();
                for (int i = 0; i < ws.length; i++) {
                    // Popup menus are windows too, so their items are found here.
                    AbstractButton b = ws[i].isShowing() ? buttonIn(ws[i], text) : null;
                    if (b != null) {
                        return b;
                    }
                }
                return null;
            }
        }, 10000);
    }

    /** The showing button with the text inside the container, or null. */
    static AbstractButton buttonIn(Container c, String text) {
        Component[] cs = c.getComponents();
        for (int i = 0; i < cs.length; i++) {
            // The search is depth-first in component order, and the first showing match wins.
            if (cs[i] instanceof AbstractButton && cs[i].isShowing() && text.equals(((AbstractButton) cs[i]).getText())) {
                return (AbstractButton) cs[i];
            }
            if (cs[i] instanceof Container) {
                AbstractButton r = buttonIn((Container) cs[i], text);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }
}
