package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Mouse on a compose editor: the popup trigger opens its menu; every press and release also goes
 * to the editor's onMouse.
 */
class ComposeMouseListener extends MouseAdapter {
    private final MessageEditor owner;

    ComposeMouseListener(MessageEditor owner) {
        this.owner = owner;
    }

    public final void mousePressed(MouseEvent e) {
        handle(e);
    }

    public final void mouseReleased(MouseEvent e) {
        handle(e);
    }

    /**
     * Both press and release are checked because platforms differ on which of the two is the popup
     * trigger.
     */
    private final void handle(MouseEvent e) {
        if (e.isPopupTrigger()) {
            MessageEditor.showPopupOf(owner, e.getX(), e.getY());
        }
        owner.onMouse(e);
    }
}
