package unnamed;

import com.meltatra.im.net.Message;

/**
 * Tells the sender that a received message has been viewed (its read status).
 */
final class PostMessageTask implements Runnable {
    private final Message message;

    PostMessageTask(Message message) {
        this.message = message;
    }

    /**
     * The message is marked read when the task runs, not when it is created.
     */
    public final void run() {
        ImManager.connectionFactory.markRead(message);
    }
}
