package com.meltatra.im.net;

/**
 * A conference room; its UID is "room-"+name+"@"+domain.
 */
public class Room extends Destination {

    public Room(String name, String serverDomain) {
        super(name, serverDomain);
    }

    /**
     * The prefix keeps room UIDs apart from topic UIDs: the Topic "lobby@srv" and the Room
     * "room-lobby@srv" never collide.
     */
    public String getUID() {
        return "room-" + getFQName();
    }
}
