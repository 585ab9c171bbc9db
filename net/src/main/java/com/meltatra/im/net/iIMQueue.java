package com.meltatra.im.net;

/**
 * A user's message queue; its UID is name@domain.
 */
public class iIMQueue extends Destination {

    public iIMQueue(String name, String domain) {
        super(name, domain);
    }

    /** From a uid name@domain. */
    public iIMQueue(String uid) {
        // Splits at the last '@', so "a@b@c" gives name "a@b" and domain "c"; a uid without '@'
        // gives a null domain.
        super(uid.indexOf('@') < 0 ? uid : uid.substring(0, uid.lastIndexOf('@')),
                uid.indexOf('@') < 0 ? null : uid.substring(uid.lastIndexOf('@') + 1));
    }

    /** The user's own queue. */
    public iIMQueue(iIMUser user) {
        super(user.getName(), user.getServer());
    }

    public String getUID() {
        return getFQName();
    }
}
