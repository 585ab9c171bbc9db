package com.meltatra.im.net;

/**
 * The delivery status of a sent message at one recipient: 0 delivered, 1 read, 2 and 3 other states,
 * negative values failures.
 */
public class MessageStatusEvent {
    private String msgid;
    /**
     * One event per recipient, so a message sent to three users can produce three events with the
     * same msgid.
     */
    private Destination destination;
    private int status;

    public MessageStatusEvent(String msgid, Destination destination, int status) {
        this.msgid = msgid;
        this.destination = destination;
        this.status = status;
    }

    public String getMsgid() {
        return msgid;
    }

    /** The recipient. */
    public Destination getDestination() {
        return destination;
    }

    public int getStatus() {
        return status;
    }
}
