package com.meltatra.im.net;

/**
 * A user joined ("on"), left ("off") or is away ("away") in a room; the note is the one given to start(note).
 */
public class RoomUserEvent {
    private RoomConnection connection;
    private String uid;
    private String status;
    private String note;

    /**
     * status is the string "on", "off" or "away"; compare it with equals.
     */
    public RoomUserEvent(RoomConnection connection, String uid, String status, String note) {
        this.connection = connection;
        this.uid = uid;
        this.status = status;
        this.note = note;
    }

    public RoomConnection getRoomConnection() {
        return connection;
    }

    public String getUID() {
        return uid;
    }

    public String getStatus() {
        return status;
    }

    public String getNote() {
        return note;
    }
}
