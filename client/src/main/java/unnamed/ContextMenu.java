package unnamed;

import java.awt.Component;
import java.awt.Point;

import javax.swing.JPopupMenu;

/**
 * The client's popup menu.
 */
public class ContextMenu extends JPopupMenu {
    public ContextMenu() {
    }

    /**
     * Shows the menu at the point, in the invoker's coordinates.
     */
    public final void showAt(Component invoker, Point p) {
        // The point's x and y are passed unchanged, so they must already be relative to the
        // invoker.
        show(invoker, p.x, p.y);
    }
}
