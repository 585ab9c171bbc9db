/*
 * Captures a screen name, a user and an access-control list so that saving the user's ACL can be
 * run later as a Runnable.
 */
package unnamed;

import com.meltatra.im.net.BooleanAccessControlList;
import com.meltatra.im.net.iIMUser;

class UserAccessUpdater implements Runnable {

    String screenName;

    iIMUser user;

    BooleanAccessControlList acl;

    public UserAccessUpdater(final String screenName, final iIMUser user,
            final BooleanAccessControlList acl) {
        this.screenName = screenName;
        this.acl = acl;
        this.user = user;
    }

    /**
     * Passes the captured values unchanged to AccessControlUtil.saveUserACL.
     */
    public final void run() {
        AccessControlUtil.saveUserACL(screenName, user, acl);
    }
}
