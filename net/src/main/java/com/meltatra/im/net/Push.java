package com.meltatra.im.net;

import java.io.Serializable;

/**
 * An event that the server sends unasked. The kinds and their data:
 * MESSAGE (data: the Message) and DELETED (data: the msgid) for the started connection to destination destUid;
 * ROOM_USER (data: {uid, "on"|"off"|"away", note}) for the room destUid;
 * USER_STATUS (data: {uid, UserStatus}) for the watchers; MSG_STATUS (data: {msgid, recipient Destination, Integer status})
 * for the sender; CLOSED (data: Integer ConnectionEvent type) when the server ends the session.
 */
public class Push implements Serializable {
    /**
     * Kinds are plain strings; compare them with equals, not ==.
     */
    public static final String MESSAGE = "message", DELETED = "deleted", ROOM_USER = "roomuser",
            USER_STATUS = "userstatus", MSG_STATUS = "msgstatus", CLOSED = "closed";

    public final String kind;
    /**
     * Matches Destination.getUID, so the Room "lobby" on "srv" gives "room-lobby@srv".
     */
    public final String destUid;
    /**
     * The fields are final, but the object in data may still be changed.
     */
    public final Object data;

    public Push(String kind, String destUid, Object data) {
        this.kind = kind;
        this.destUid = destUid;
        this.data = data;
    }
}
