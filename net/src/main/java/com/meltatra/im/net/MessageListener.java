package com.meltatra.im.net;

/**
 * Receives the messages of a started Connection.
 */
public interface MessageListener {
    void messageAdded(MessageEvent e);

    /**
     * Only the id is known here; getMsg may return null.
     */
    void messageDeleted(MessageEvent e);
}
