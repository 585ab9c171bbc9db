/*
 * Turns room connection events into calls on the room view's conference listeners. Chat messages
 * become onMessageWritten with the sender's UID and body, and on or off status changes become
 * onJoinLeave. Every other content type and status is dropped, and deletions and room start do
 * nothing.
 */
package unnamed;

import com.meltatra.im.net.Message;
import com.meltatra.im.net.MessageEvent;
import com.meltatra.im.net.RoomListener;
import com.meltatra.im.net.RoomUserEvent;
import com.sun.im.desktop.MessengerConferenceListener;

import java.util.LinkedList;

/**
 * Listens on a room view's connection for the beans following that conversation: chat texts and
 * users joining ("on") or leaving ("off") go to the view's conference listeners.
 */
class ConferenceRelay implements RoomListener {
    private final RoomView owner;

    ConferenceRelay(RoomView owner) {
        this.owner = owner;
    }

    private final Object[] listeners() {
        // The list is fetched first, then copied while holding the room view's monitor. Both loops
        // dispatch from that snapshot. With no list, an empty array is returned.
        LinkedList l = RoomView.getConferenceListenersOf(owner);
        synchronized (owner) {
            return (l == null) ? new Object[0] : l.toArray();
        }
    }

    public final void messageAdded(MessageEvent e) {
        Message msg = e.getMsg();
        // Only net/chat messages with a sender pass. A null message or sender is dropped before
        // getUID is called.
        if (msg == null || !"net/chat".equals(msg.getContentType()) || msg.getFrom() == null) {
            return;
        }
        String from = msg.getFrom().getUID();
        String text = (String) msg.getBody();
        Object[] l = listeners();
        for (int i = 0; i < l.length; i++) {
            ((MessengerConferenceListener) l[i]).onMessageWritten(from, text);
        }
    }

    public final void messageDeleted(MessageEvent e) {
    }

    public final void roomStarted() {
    }

    public final void roomUserStatusChange(RoomUserEvent e) {
        boolean joined;
        // Statuses are matched exactly. Any other value, or null, returns before the listeners are
        // fetched.
        if ("on".equals(e.getStatus())) {
            joined = true;
        } else if ("off".equals(e.getStatus())) {
            joined = false;
        } else {
            return;
        }
        Object[] l = listeners();
        for (int i = 0; i < l.length; i++) {
            ((MessengerConferenceListener) l[i]).onJoinLeave(e.getUID(), joined);
        }
    }
}
