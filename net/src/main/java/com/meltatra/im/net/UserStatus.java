/*
 * Immutable presence snapshot holding the current code, the previous code and a reason text.
 */
package com.meltatra.im.net;

import java.io.Serializable;

/**
 * A user's presence: 1 online, 2 offline, 3 away, 4 idle, 6 forwarded, -1 unknown.
 */
public class UserStatus implements Serializable {
    private int status;
    private String reason;
    private int previousStatus;

    public UserStatus(int status, String reason, int previousStatus) {
        this.status = status;
        // A null reason becomes empty, so getReason and toString never yield null, e.g. status 3
        // with a null reason prints "3 ".
        this.reason = reason == null ? "" : reason;
        this.previousStatus = previousStatus;
    }

    public int getStatus() {
        return status;
    }

    public String getReason() {
        return reason;
    }

    public int getPreviousStatus() {
        return previousStatus;
    }

    public boolean isOffLine() {
        // Only code 2 counts as offline; unknown (-1) and away (3) do not.
        return status == 2;
    }

    public String toString() {
        return status + " " + reason;
    }
}
