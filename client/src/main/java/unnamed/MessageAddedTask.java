package unnamed;

import com.meltatra.im.net.MessageEvent;

/**
 * Hands a message that arrived in a room to its view, on the event thread.
 */
class MessageAddedTask implements Runnable {
    private final RoomView owner;
    private MessageEvent event;

    MessageAddedTask(RoomView owner, MessageEvent event) {
        this.owner = owner;
        this.event = event;
    }

    /**
     * The message is read from the event when the task runs, not when it is created.
     */
    public final void run() {
        owner.handleIncomingMessage(event.getMsg());
    }
}
