package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Closing a poll window (received or being written) closes the poll dialog.
 */
class PollWindowListener extends WindowAdapter {
    private PollDialog poll;
    private PollComposeDialog pollEditor;

    PollWindowListener(PollDialog owner) {
        poll = owner;
    }

    PollWindowListener(PollComposeDialog owner) {
        pollEditor = owner;
    }

    /**
     * Each constructor sets only one owner, so poll is null exactly when a PollComposeDialog owns
     * this listener.
     */
    public final void windowClosing(WindowEvent e) {
        if (poll != null) {
            poll.dispose();
        } else {
            pollEditor.close();
        }
    }
}
