/*
 * Recomputes the owner dialog's buttons and message list each time the channel list selection
 * settles. It disables add-message, sets the admin button from
 * AccessControlUtil.canAddDeleteTopics(), and then re-enables add-message only when the selection
 * leaves out the alerts topic and owner.checkAccess(channelList, 6) passes.
 */
package unnamed;

import java.util.Arrays;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class BuddyListSelectionHandler implements ListSelectionListener {

    private final TopicManagementDialog owner;

    BuddyListSelectionHandler(TopicManagementDialog owner) {
        this.owner = owner;
    }

        public final void valueChanged(ListSelectionEvent evt) {
        // Events still adjusting are skipped, so the work below runs once per finished selection
        // and not at each drag step.
        if (evt.getValueIsAdjusting()) {
            return;
        }
        // Turned off first so it stays off unless a branch below turns it on again; an empty
        // selection leaves it disabled.
        owner.addMessageButton.setEnabled(false);

        if (AccessControlUtil.canAddDeleteTopics()) {
            owner.adminButton.setEnabled(true);
        } else {
            owner.adminButton.setEnabled(false);
        }
        if (!owner.channelList.isSelectionEmpty()) {
            if (owner.channelList.getSelectedIndices().length == 1) {
                // Only a single selection refills the message list.
                TopicManagementDialog.fillMessageListFor(owner, false);
                if (!owner.channelList.getSelectedValue().equals(MessageStore.alertsTopicId)) {
                    if (owner.checkAccess(owner.channelList, 6)) {
                        owner.addMessageButton.setEnabled(true);
                    }
                    if (owner.checkAccess(owner.channelList, 14)) {
                    }
                }
            } else {
// With several channels selected the message list is not refilled, and the alerts topic anywhere
// in the selection keeps add-message disabled.
if(Arrays.asList(owner.channelList.getSelectedValues()).indexOf(MessageStore.alertsTopicId)==-1){                    if (owner.checkAccess(owner.channelList, 6)) {
                        owner.addMessageButton.setEnabled(true);
                    }
                    if (owner.checkAccess(owner.channelList, 14)) {
                    }
                }
            }
        }
        // Reached on every settled event, whatever was selected.
        owner.messageList.clearSelection();
    }
}
