package unnamed;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The message selection of the topic management dialog: Delete and View follow it (and the access
 * checks of the selected topic).
 */
class MessageSelectionListener implements ListSelectionListener {
    private final TopicManagementDialog owner;

    MessageSelectionListener(TopicManagementDialog owner) {
        this.owner = owner;
    }

    public final void valueChanged(ListSelectionEvent e) {
        // Only the final event of a drag or multi-step change is handled, so the buttons are
        // updated once.
        if (e.getValueIsAdjusting()) {
            return;
        }
        if (owner.messageList.isSelectionEmpty()) {
            owner.deleteButton.setEnabled(false);
            owner.viewButton.setEnabled(false);
        } else {
            // With a selection, each button is set by the dialog's own checks rather than simply
            // enabled.
            TopicManagementDialog.enableDeleteButtonFor(owner);
            TopicManagementDialog.enableViewButtonFor(owner);
        }
    }
}
