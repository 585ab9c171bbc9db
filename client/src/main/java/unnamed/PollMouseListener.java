package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * A click into a received poll: the user has seen it, so it stops staying on top and being raised.
 */
class PollMouseListener extends MouseAdapter {
    private final PollDialog owner;

    PollMouseListener(PollDialog owner) {
        this.owner = owner;
    }

    /**
     * Only a press counts, and it neither closes nor answers the poll.
     */
    public final void mousePressed(MouseEvent e) {
        owner.setOnTop(false);
        owner.setRaiseRequested(false);
    }
}
