/*
 * Runnable that sends the message to the stored recipients when there are any, then delivers it
 * through MessageFactory.deliverMessage; the single-argument constructor leaves the recipients
 * null, so only delivery happens.
 */
package unnamed;

import com.meltatra.im.net.Message;

import java.util.Vector;

class MessageSaveTask implements Runnable {

    private Message message;
    private Vector targets;

    public MessageSaveTask(Message msg, Vector recipients) {
        message = msg;
        targets = recipients;
    }

    public MessageSaveTask(Message msg) {
        message = msg;
    }

        public final void run() {
        if (targets != null) {
            MessageFactory.sendToRecipients(targets, message);
        }
        MessageFactory.deliverMessage(message);
    }
}
