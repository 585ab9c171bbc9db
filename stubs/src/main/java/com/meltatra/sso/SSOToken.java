// Stand-in for the sign-on SDK's session token: issued by SSOTokenManager to a directory principal (its DN), valid
// until destroyed or idle for longer than its maximum idle time.
package com.meltatra.sso;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

public class SSOToken {
    private final SSOTokenID id;
    private final String principal;
    private final long maxIdleMinutes;
    final List<SSOTokenListener> listeners = new ArrayList<SSOTokenListener>();
    volatile long lastAccess = System.currentTimeMillis();
    volatile boolean valid = true;

    SSOToken(String id, String principal, long maxIdleMinutes) {
        this.id = new SSOTokenID(id);
        this.principal = principal;
        this.maxIdleMinutes = maxIdleMinutes;
    }

    public SSOTokenID getTokenID() {
        return id;
    }

    /** The principal; its name is the DN of the signed-in entry. */
    public Principal getPrincipal() throws SSOException {
        return new Principal() {
            public String getName() {
                return principal;
            }
        };
    }

    public synchronized void addSSOTokenListener(SSOTokenListener l) throws SSOException {
        listeners.add(l);
    }

    /** Seconds since the token was last used. */
    public synchronized long getIdleTime() throws SSOException {
        return (System.currentTimeMillis() - lastAccess) / 1000;
    }

    /** Minutes the token may stay idle. */
    public long getMaxIdleTime() throws SSOException {
        return maxIdleMinutes;
    }

    long getMaxIdleTimeMillis() {
        return maxIdleMinutes * 60 * 1000;
    }
}
