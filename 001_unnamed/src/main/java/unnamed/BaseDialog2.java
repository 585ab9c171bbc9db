package unnamed;

import java.awt.Frame;

import javax.swing.JDialog;

/**
 * Base class of the client's dialogs, owned by a frame.
 */
public class BaseDialog2 extends JDialog {
    public BaseDialog2(Frame owner) {
        super(owner);
    }

    public BaseDialog2(Frame owner, boolean modal) {
        super(owner, modal);
    }

    /**
     * Detaches the listeners a dialog registered; subclasses that register any override this.
     */
    public void removeListeners() {
    }
}
