package unnamed;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Keys typed into the image dialog's path field.
 */
class PathKeyListener extends KeyAdapter {
    private final ImageDialog owner;

    PathKeyListener(ImageDialog owner) {
        this.owner = owner;
    }

    /**
     * Every typed key goes to the owning dialog; this listener keeps no state of its own.
     */
    public final void keyTyped(KeyEvent e) {
        owner.onPathKey(e);
    }
}
