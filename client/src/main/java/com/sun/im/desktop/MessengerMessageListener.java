package com.sun.im.desktop;

import com.sun.im.service.ReadOnlyMessage;

/**
 * Receives the messages a bean registered for through the application context.
 */
public interface MessengerMessageListener {
    /**
     * Called once for each message the bean registered for.
     */
    void onMessage(ReadOnlyMessage message);
}
