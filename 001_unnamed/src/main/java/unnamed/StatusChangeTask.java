package unnamed;

import com.meltatra.im.net.Destination;
import com.meltatra.im.net.MessageStatusEvent;

/**
 * Shows a recipient's new delivery status in a message status dialog: 0 received, 1 read,
 * 2 received but away, 3 forwarded while offline, anything else unknown.
 */
class StatusChangeTask implements Runnable {
    private final MessageStatusDialog owner;
    private MessageStatusEvent event;

    StatusChangeTask(MessageStatusDialog owner, MessageStatusEvent event) {
        this.owner = owner;
        this.event = event;
    }

    public final void run() {
        Destination recipient = event.getDestination();
        if (recipient == null) {
            return;
        }
        // Rows follow the dialog's uids; a recipient not listed there is ignored.
        int row = MessageStatusDialog.getUids(owner).indexOf(recipient.getUID());
        if (row < 0) {
            return;
        }
        String text;
        switch (event.getStatus()) {
            case 0:
                text = MessageStatusDialog.getStatusReceived();
                break;
            case 1:
                text = MessageStatusDialog.getStatusRead();
                break;
            case 2:
                text = MessageStatusDialog.getStatusReceivedButAway();
                break;
            case 3:
                text = MessageStatusDialog.getStatusOfflineForwarded();
                break;
            default:
                text = MessageStatusDialog.getStatusUnknown();
                break;
        }
        MessageStatusDialog.getStatuses(owner)[row] = text;
        MessageStatusDialog.getTableModel(owner).refreshRow(row);
    }
}
