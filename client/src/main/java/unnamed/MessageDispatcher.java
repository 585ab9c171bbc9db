/*
 * Delivers one incoming message, but only while the connection factory reports a connection;
 * otherwise the event is dropped. Every message first goes to MessengerBeanRegistry. After that,
 * exactly one handler is picked: a TopicMsg goes to the news manager, and any other message is
 * matched on its content-type string, with unknown types only logged.
 */
package unnamed;

import com.meltatra.im.client.iIM;
import com.meltatra.im.net.Message;
import com.meltatra.im.net.MessageEvent;
import com.meltatra.im.net.QueueMsg;
import com.meltatra.im.net.TopicMsg;

final class MessageDispatcher implements Runnable {
    private MessageEvent event;
    private final ChatFrame owner;

    public MessageDispatcher(ChatFrame owner, MessageEvent event) {
        this.owner = owner;
        this.event = event;
    }

    private final void dispatch() {

        Message msg = event.getMsg();
        // A null content type on a non-topic message would throw at the first equals call.
        String contentType = msg.getContentType();
        MessengerBeanRegistry.dispatchMessage(msg);
        // Dispatch the message by content type
        if (msg instanceof TopicMsg)
            iIM.newsManager.onMessage(event);
        else if (contentType.equals("net/media")) {
            NotificationHelper.logMediaMessage(msg);
        } else if (contentType.equals("net/reload")) {
            ChatFrame.handleReloadMsg(msg);
        } else if (contentType.equals("net/update"))
            NotificationHelper.logUpdateMessage(msg);
        else if (contentType.equals("net/html"))
            ChatFrame.handleMessage(msg);
        else if (contentType.equals("net/htmlex"))
            ChatFrame.handleMessage(msg);
        else if (contentType.equals("net/text"))
            ChatFrame.handleMessage(msg);
        else if (contentType.equals("net/url"))
            ChatFrame.handleMessage(msg);
        else if (contentType.equals("net/urlex"))
            ChatFrame.handleMessage(msg);
        else if (contentType.equals("net/msg"))
            NotificationHelper.handleNoticeMessage(msg);
        else if (contentType.equals("net/invite"))
            ChatManager.handleInvite((QueueMsg) msg);
        else if (contentType.equals("net/reply"))
            NotificationHelper.handleDisplayMessage(msg);
        else if (contentType.equals("net/poll"))
            WindowLauncher.showMessageWindow(msg);
        else if (contentType.equals("net/pollreply"))
            WindowLauncher.showMessageAlert(msg);
        else if (contentType.equals("net/status"))
            NotificationHelper.showPopup(msg);
        else if (contentType.equals("net/moderated"))
            ChatFrame.handleQueuedMsg(msg);
        else
            ImManager.debugLog(" *** RECEIVED MSG OF UNKNOWN TYPE "
                    + msg.getContentType());
    }

    public final void run() {
        if (ImManager.connectionFactory.isConnected())
            dispatch();
    }
}
