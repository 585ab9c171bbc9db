package unnamed;

import javax.swing.JPanel;

/**
 * Base class of the client's panels.
 */
public class BasePanel extends JPanel {
    /**
     * Adds nothing to JPanel. Subclasses set their own layout and content.
     */
    public BasePanel() {
    }
}
