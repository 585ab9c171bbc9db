/*
 * A Runnable that removes one topic message named by a message event. It looks the message up in
 * MessageStore under the UID of the event connection's destination. If the message is a TopicMsg,
 * it posts news item code 3 for its id, removes it from the store and turns news off.
 */
package unnamed;

import com.meltatra.im.client.iIM;
import com.meltatra.im.net.Message;
import com.meltatra.im.net.MessageEvent;
import com.meltatra.im.net.TopicMsg;

final class TopicMessageRemover implements Runnable {

    private MessageEvent messageEvent;
    private final ChatFrame owner;

    public TopicMessageRemover(ChatFrame owner, MessageEvent ev) {
        this.owner = owner;
        messageEvent = ev;
    }

    public final void run() {

        String connectionUid = (messageEvent.getConnection().getDestination()).getUID();
        Message message = MessageStore.getTopicMessage(connectionUid, messageEvent.getMsgId());

        // Ends with no change when the store has no such topic or message id.
        if (message == null) {
            return;
        }

        // Messages that are not TopicMsg instances are left in the store.
        if (message instanceof TopicMsg) {

            // remove the news item for this message (3 = remove topic)
            iIM.addNewsItem(connectionUid, 3,
                                  message.getMsgid());

            // and remove message from the store
            MessageStore.removeTopicMessage(connectionUid, message);

             iIM.setNewsEnabled(false);
        }
    }
}
