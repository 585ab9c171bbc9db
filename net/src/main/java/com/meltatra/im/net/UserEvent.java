/*
 * Immutable pair of a user id and that user's new presence, handed to
 * UserStatusListener.userStatusChange.
 */
package com.meltatra.im.net;

/**
 * A watched user's status changed.
 */
public class UserEvent {
    private String uid;
    private UserStatus status;

    public UserEvent(String uid, UserStatus status) {
        this.uid = uid;
        this.status = status;
    }

    public String getUID() {
        return uid;
    }

    public UserStatus getStatus() {
        return status;
    }
}
