package com.meltatra.im.net;

/**
 * A message arrived on a connection, or was deleted from it (then only the id is known).
 */
public class MessageEvent {
    private Connection connection;
    private Message msg;
    private String msgId;

    /**
     * For a deletion msg is null and msgId alone names the message.
     */
    public MessageEvent(Connection connection, Message msg, String msgId) {
        this.connection = connection;
        this.msg = msg;
        this.msgId = msgId;
    }

    public Connection getConnection() {
        return connection;
    }

    public Message getMsg() {
        return msg;
    }

    public String getMsgId() {
        return msgId;
    }
}
