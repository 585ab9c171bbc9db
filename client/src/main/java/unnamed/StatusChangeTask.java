package unnamed;

import com.meltatra.im.net.Destination;
import com.meltatra.im.net.Message;
import com.meltatra.im.net.MessageStatusEvent;

import java.util.Vector;

/**
 * Shows a recipient's new delivery status in a message status dialog: 0 received, 1 read,
 * 2 received but away, 3 forwarded while offline, anything else unknown; or a recipient's answer
 * to a poll.
 */
class StatusChangeTask implements Runnable {
    private final MessageStatusDialog owner;
    /**
     * Exactly one of event and reply is set, depending on which constructor was used.
     */
    private MessageStatusEvent event;

    private Message reply;

    StatusChangeTask(MessageStatusDialog owner, MessageStatusEvent event) {
        this.owner = owner;
        this.event = event;
    }

    /** A recipient's answer to a poll: it becomes the recipient's status and is tallied. */
    StatusChangeTask(MessageStatusDialog owner, Message reply) {
        this.owner = owner;
        this.reply = reply;
    }

    public final void run() {
        // A reply takes precedence. Its sender is the recipient. Otherwise the event's destination
        // is used.
        Destination recipient = reply != null ? reply.getFrom() : event.getDestination();
        if (recipient == null) {
            return;
        }
        // Rows follow the dialog's uids; a recipient not listed there is ignored.
        int row = MessageStatusDialog.getUids(owner).indexOf(recipient.getUID());
        if (row < 0) {
            return;
        }
        if (reply != null) {
            // An answer that is none of the poll's answers counts in the last slot, "other".
            String answer = (String) reply.getBody();
            // The reply body must be a String, or the cast above throws ClassCastException.
            Vector answers = MessageStatusDialog.getPollAnswers(owner);
            int index = answers.indexOf(answer);
            // The counts array needs one slot more than there are answers. With 3 answers, slots 0
            // to 2 count them and slot 3 counts the rest.
            MessageStatusDialog.getPollCounts(owner)[index < 0 ? answers.size() : index]++;
            // The row shows the answer text itself instead of a delivery status.
            MessageStatusDialog.getStatuses(owner)[row] = answer;
            owner.updatePollSummary();
            MessageStatusDialog.getTableModel(owner).refreshRow(row);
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
