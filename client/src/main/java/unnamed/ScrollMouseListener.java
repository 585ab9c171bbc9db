package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * While the transcript's scroll bar is held, new messages wait in the panel's queue, so the view
 * doesn't move under the user; on release they are shown.
 */
class ScrollMouseListener extends MouseAdapter {
    private final ChatPanel owner;

    ScrollMouseListener(ChatPanel owner) {
        this.owner = owner;
    }

    public final void mousePressed(MouseEvent e) {
        synchronized (ChatPanel.getQueueLock(owner)) {
            ChatPanel.setQueueing(owner, true);
        }
    }

    public final void mouseReleased(MouseEvent e) {
        synchronized (ChatPanel.getQueueLock(owner)) {
            // Queueing is switched off and the queue flushed under the same lock, so no message
            // can be queued between the two steps and be left waiting.
            ChatPanel.setQueueing(owner, false);
            ChatPanel.flushPendingOf(owner);
        }
    }
}
