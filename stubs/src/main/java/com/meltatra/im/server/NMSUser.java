// Stand-in for the messaging server's user object (what Realm.getUser returns): the user's principal, and delivery
// of server messages to the user's queue through the running stand-in server.
package com.meltatra.im.server;

import com.meltatra.im.net.QueueMsg;
import com.meltatra.im.net.iIMUser;

public class NMSUser {
    private final iIMUser user;

    NMSUser(iIMUser user) {
        this.user = user;
    }

    public iIMUser getiIMUser() {
        return user;
    }

    /** Delivers the message to the user's queue (to its own recipients, when it has some), like any queue message. */
    public void send(QueueMsg msg) {
        NMS n = NMS.current();
        if (n == null) {
            Log.out.warning("The server is not running; message to " + user.getUID() + " dropped");
            return;
        }
        n.send(msg, user);
    }
}
