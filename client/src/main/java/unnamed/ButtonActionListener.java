/*
 * Handles the two buttons of a MessageStatusDialog by matching the event source against the
 * owner's button fields: help opens the "statusalert" help topic, close calls closeDialog, and any
 * other source is ignored.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ButtonActionListener implements ActionListener {

    private final MessageStatusDialog owner;

    ButtonActionListener(MessageStatusDialog owner) {
        this.owner = owner;
    }

        public final void actionPerformed(ActionEvent actionEvent) {
        Object eventSource = actionEvent.getSource();
        if (eventSource == owner.helpButton) {
            HelpLauncher.showHelp("statusalert");
        } else if (eventSource == owner.closeButton) {
            owner.closeDialog();
        }
    }
}
