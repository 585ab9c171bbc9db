package unnamed;

import java.awt.Frame;

import javax.swing.JDialog;

/**
 * Base class of the client's dialogs, owned by a frame.
 */
public class OwnedDialog extends JDialog {
    public OwnedDialog(Frame owner) {
        // JDialog(Frame) makes a modeless dialog; use the two-argument constructor for a modal
        // one.
        super(owner);
    }

    public OwnedDialog(Frame owner, boolean modal) {
        super(owner, modal);
    }

    /**
     * Detaches the listeners a dialog registered; subclasses that register any override this.
     */
    public void removeListeners() {
    }
}
