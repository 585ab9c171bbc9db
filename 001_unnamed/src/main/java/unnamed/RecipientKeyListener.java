package unnamed;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Delete or Backspace in a poll's recipient list removes the selected recipients.
 */
class RecipientKeyListener extends KeyAdapter {
    private final PollDialog2 owner;

    RecipientKeyListener(PollDialog2 owner) {
        this.owner = owner;
    }

    public final void keyPressed(KeyEvent e) {
        int code = e.getKeyCode();
        if ((code == KeyEvent.VK_DELETE || code == KeyEvent.VK_BACK_SPACE)
                && !PollDialog2.getRecipientList(owner).isSelectionEmpty()) {
            PollDialog2.removeRecipients(owner);
        }
    }
}
