// Stand-in for the messaging server's realm, the users directory behind the server. This base answers from the
// running stand-in server's users file; a subclass (LDAPRealm) answers from a directory instead.
package com.meltatra.im.server;

import com.meltatra.im.net.iIMUser;

import java.util.HashMap;
import java.util.Map;

public class Realm {
    private final Map users = new HashMap(); // uid -> NMSUser

    public Realm() {
    }

    /** The user with this uid (name@domain), kept once looked up; null when unknown. */
    public NMSUser getUser(String fqUid) throws RealmException {
        int at = fqUid.lastIndexOf('@');
        String domain = at < 0 ? NMS.getName() : fqUid.substring(at + 1);
        synchronized (users) {
            NMSUser u = (NMSUser) users.get(fqUid);
            if (u == null) {
                iIMUser user = _getiIMUser(getSearchBase(domain), fqUid);
                if (user == null) {
                    return null;
                }
                users.put(fqUid, u = new NMSUser(user));
            }
            return u;
        }
    }

    /** The directory base that holds a domain's users. */
    public String getSearchBase(String domain) throws RealmException {
        return NMS.searchBase(domain);
    }

    /** The user uid (name or name@domain) under the search base; null when unknown. */
    public iIMUser _getiIMUser(String searchBase, String uid) throws RealmException {
        NMS n = NMS.current();
        if (n == null) {
            throw new RealmException("The server is not running");
        }
        if (!searchBase.equalsIgnoreCase(NMS.searchBase(n.domain))) {
            return null;
        }
        return n.getiIMUser(uid);
    }

    /** The domain whose users are under the search base. */
    public String getDomainName(String orgDN) throws RealmException {
        if (orgDN == null || !orgDN.toLowerCase().startsWith("o=") || orgDN.indexOf(',') >= 0) {
            throw new RealmException("Unknown organization: " + orgDN);
        }
        return orgDN.substring(2);
    }
}
