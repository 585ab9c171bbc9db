package unnamed;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Keys on a moderation question's detail pane (installed while debug logging is on): Ctrl+P
 * prints the question, Ctrl+C copies its text.
 */
class RoomListHelper extends KeyAdapter {
    private final QuestionPanel owner;

    RoomListHelper(QuestionPanel owner) {
        this.owner = owner;
    }

    /**
     * Only Ctrl combinations act: Ctrl+P calls flush and Ctrl+C calls refresh on the owner, and
     * every other key is ignored.
     */
    public final void keyPressed(KeyEvent e) {
        if (!e.isControlDown()) {
            return;
        }
        if (e.getKeyCode() == KeyEvent.VK_P) {
            owner.flush();
        } else if (e.getKeyCode() == KeyEvent.VK_C) {
            owner.refresh();
        }
    }
}
