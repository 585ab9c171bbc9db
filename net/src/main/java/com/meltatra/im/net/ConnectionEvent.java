package com.meltatra.im.net;

/**
 * The state of a factory's link to the server changed.
 */
public class ConnectionEvent {
    /** The server ended the session: the same user logged in elsewhere. */
    public static final int SERVER_CLOSED = 1;
    /** The link dropped. */
    public static final int CONNECTION_LOST = 2;

    /**
     * Holds SERVER_CLOSED or CONNECTION_LOST. toString prints any other value as a plain number.
     */
    private int type;

    public ConnectionEvent(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public String toString() {
        switch (type) {
            case SERVER_CLOSED:
                return "ConnectionEvent[server closed]";
            case CONNECTION_LOST:
                return "ConnectionEvent[connection lost]";
            default:
                return "ConnectionEvent[" + type + "]";
        }
    }
}
