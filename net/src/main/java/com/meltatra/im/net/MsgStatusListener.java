package com.meltatra.im.net;

/**
 * Receives the delivery status of sent messages.
 */
public interface MsgStatusListener {
    /**
     * Called for each recipient's status change; match events to sent messages by msgid.
     */
    void msgStatusChange(MessageStatusEvent e);
}
