package com.sun.im.desktop;

/**
 * Follows a conversation: what its members write and who joins or leaves.
 */
public interface MessengerConferenceListener {
    /**
     * fromId identifies the member who wrote text into the conversation.
     */
    void onMessageWritten(String fromId, String text);

    /**
     * joined is true when the user joined, false when the user left.
     */
    void onJoinLeave(String userId, boolean joined);
}
