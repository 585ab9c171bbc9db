package com.meltatra.im.net;

/**
 * Receives the status changes of watched users.
 */
public interface UserStatusListener {
    /**
     * Called for each change of a watched user's status.
     */
    void userStatusChange(UserEvent e);
}
