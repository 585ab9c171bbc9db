/*
 * Forwards a window-closing event to its DestinationAdmin owner as closeDialog(true); other window
 * events keep the WindowAdapter no-ops.
 */
package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowCloseAdapter extends WindowAdapter {
    private final DestinationAdmin owner;
    
    WindowCloseAdapter(DestinationAdmin owner) {
        super();
        this.owner = owner;
    }
    
    public final void windowClosing(WindowEvent event) {
        owner.closeDialog(true);
    }
}
