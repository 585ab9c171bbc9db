package com.meltatra.im.net;

/**
 * A group of users.
 */
public class iIMGroup extends iIMPrincipal {

    /**
     * Uses the same UID scheme as a user, but equals still tells them apart by class.
     */
    public iIMGroup(String id, String domain, String displayName) {
        super(id, domain, displayName);
    }
}
