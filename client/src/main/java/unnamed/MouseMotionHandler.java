/*
 * Passes every mouse move event unchanged to the owning dialog's onMouseMoved, keeping no state of
 * its own.
 */
package unnamed;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

/**
 * Mouse moves over the topic management dialog.
 */
class MouseMotionHandler extends MouseMotionAdapter {
    private final TopicManagementDialog owner;

    MouseMotionHandler(TopicManagementDialog owner) {
        this.owner = owner;
    }

    public final void mouseMoved(MouseEvent e) {
        owner.onMouseMoved(e);
    }
}
