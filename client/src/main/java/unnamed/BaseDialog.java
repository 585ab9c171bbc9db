package unnamed;

import javax.swing.JFrame;

/**
 * Base class of the client's top-level windows; they are frames, not dialogs, so they can own
 * dialogs and be passed wherever a JFrame is expected.
 */
public class BaseDialog extends JFrame {
    /**
     * Adds nothing to JFrame's own constructor. Subclasses set up title, icon and listeners
     * themselves.
     */
    public BaseDialog() {
    }
}
