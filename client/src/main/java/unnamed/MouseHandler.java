/*
 * Opens the owning ChatPanel's popup menu at the mouse position.
 */
package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Mouse on a transcript: the popup trigger opens its menu.
 */
class MouseHandler extends MouseAdapter {
    private final ChatPanel owner;

    MouseHandler(ChatPanel owner) {
        this.owner = owner;
    }

    public final void mousePressed(MouseEvent e) {
        showPopupIfTrigger(e);
    }

    public final void mouseReleased(MouseEvent e) {
        showPopupIfTrigger(e);
    }

    /**
     * Press and release are both checked because some platforms signal the popup trigger on press
     * and others on release.
     */
    private final void showPopupIfTrigger(MouseEvent e) {
        if (e.isPopupTrigger()) {
            ChatPanel.showPopupOf(owner, e.getX(), e.getY());
        }
    }
}
