package com.sun.im.desktop;

/**
 * Thrown by the application context when it can't do what a bean asked.
 */
public class MessengerException extends Exception {
    /**
     * The message is passed to Exception unchanged and is returned by getMessage.
     */
    public MessengerException(String message) {
        super(message);
    }
}
