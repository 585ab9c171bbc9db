package unnamed;

import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.util.Locale;

/**
 * Layout direction of the client's windows: left to right, or right to left for the default
 * locale's languages that read so, unless forced.
 */
public final class WindowUtil {
    /**
     * Taken once from the default locale at class load; changing the default locale later has no
     * effect unless setOrientation is called.
     */
    private static ComponentOrientation orientation = ComponentOrientation.getOrientation(Locale.getDefault());

    private static boolean debug = false;

    private WindowUtil() {
    }

    /** Forces the orientation of components set up from now on. */
    public static final void setOrientation(ComponentOrientation o) {
        // Components already set up keep their old orientation until installDefaults runs on them
        // again.
        orientation = o;
    }

    public static final boolean isLeftToRight() {
        return orientation.isLeftToRight();
    }

    /** The room's user list follows the transcript in reading order. */
    public static final boolean isUserListOnRight() {
        return isLeftToRight();
    }

    /** The tool bar sits at the end of a line: left only when reading right to left. */
    public static final boolean isToolbarOnLeft() {
        return !isLeftToRight();
    }

    public static final void setDebug(boolean b) {
        debug = b;
    }

    /** Gives the component, and all it contains, the current orientation. */
    public static final void installDefaults(Component c) {
        if (debug) {
            System.out.println("WindowUtil.installDefaults(): " + c.getClass().getName() + " left to right: "
                    + isLeftToRight());
        }
        // applyComponentOrientation also reaches every child of a container.
        c.applyComponentOrientation(orientation);
    }

    /** Keeps a window inside the screen: its size no larger, its corner moved in. */
    public static final void resetBounds(Window w) {
        // Screen 1280x800, window 1400x600 at (200, 300): width becomes 1280, x = max(0, min(200,
        // 0)) = 0, y = min(300, 200) = 200.
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension size = w.getSize();
        size.width = Math.min(size.width, screen.width);
        size.height = Math.min(size.height, screen.height);
        Point p = w.getLocation();
        // The max with 0 comes after the min, so a window left or above the screen moves to its
        // edge.
        p.x = Math.max(0, Math.min(p.x, screen.width - size.width));
        p.y = Math.max(0, Math.min(p.y, screen.height - size.height));
        w.setBounds(p.x, p.y, size.width, size.height);
    }
}
