/*
 * Passes the window-closing event, unchanged, to the topic management dialog's onWindowClosing,
 * which decides what closing does; other window events are ignored.
 */
package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Closing the topic management window.
 */
class WindowHandler extends WindowAdapter {
    private final TopicManagementDialog owner;

    WindowHandler(TopicManagementDialog owner) {
        this.owner = owner;
    }

    public final void windowClosing(WindowEvent e) {
        owner.onWindowClosing(e);
    }
}
