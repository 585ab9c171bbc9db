/*
 * Reacts only to the close request of the window it is added to, by calling cancel on the owning
 * status dialog.
 */
package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Closing the status window cancels it.
 */
class WindowCloser extends WindowAdapter {
    private final StatusDialog owner;

    WindowCloser(StatusDialog owner) {
        this.owner = owner;
    }

    public final void windowClosing(WindowEvent e) {
        owner.cancel();
    }
}
