package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Closing a message status window closes the dialog.
 */
class WindowCloseListener extends WindowAdapter {
    private final MessageStatusDialog owner;

    WindowCloseListener(MessageStatusDialog owner) {
        this.owner = owner;
    }

    /**
     * Asking to close the window from its frame runs closeDialog.
     */
    public final void windowClosing(WindowEvent e) {
        owner.closeDialog();
    }
}
