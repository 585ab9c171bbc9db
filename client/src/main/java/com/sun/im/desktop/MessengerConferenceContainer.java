package com.sun.im.desktop;

/**
 * A container that shows a conversation: beans may write into it and follow it.
 */
public interface MessengerConferenceContainer extends MessengerContainer {
    /**
     * Adds text to the conversation this container shows.
     */
    void addTextMessage(String text);

    /**
     * Listeners added here receive onMessageWritten and onJoinLeave for this conversation.
     */
    void addConferenceListener(MessengerConferenceListener listener);

    void removeConferenceListener(MessengerConferenceListener listener);
}
