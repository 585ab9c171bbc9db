/*
 * Listens for key presses in a poll compose dialog and removes the selected recipients through
 * PollComposeDialog's static helpers, passing the dialog in.
 */
package unnamed;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Delete or Backspace in a poll's recipient list removes the selected recipients.
 */
class RecipientKeyListener extends KeyAdapter {
    private final PollComposeDialog owner;

    RecipientKeyListener(PollComposeDialog owner) {
        this.owner = owner;
    }

    public final void keyPressed(KeyEvent e) {
        int code = e.getKeyCode();
        // An empty selection leaves both keys without effect, so removeRecipients only runs when
        // there is something to remove.
        if ((code == KeyEvent.VK_DELETE || code == KeyEvent.VK_BACK_SPACE)
                && !PollComposeDialog.getRecipientList(owner).isSelectionEmpty()) {
            PollComposeDialog.removeRecipients(owner);
        }
    }
}
