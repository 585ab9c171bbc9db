// Stand-in for the messaging server's policy checks: a user may manage his presence access list when he is an
// admin of the stand-in server, or else unless his attribute sunPresenceAllowManage says "false".
package com.meltatra.im.server;

import com.meltatra.im.net.iIMUser;

public class IMPolicy {
    public static boolean canManagePresenceACL(iIMUser user) {
        NMS n = NMS.current();
        NMS.User u = n == null ? null : n.user(user.getUID());
        if (u != null && u.may("admin")) {
            return true;
        }
        return !"false".equalsIgnoreCase(user.getAttribute("sunPresenceAllowManage"));
    }
}
