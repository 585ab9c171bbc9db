// Stand-in for the sign-on SDK's token manager: it keeps the tokens it issued in memory and knows no other token.
package com.meltatra.sso;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SSOTokenManager {
    /** Minutes a token may stay idle. */
    public static final long MAX_IDLE_MINUTES = 30;

    private static final SSOTokenManager instance = new SSOTokenManager();

    private final Map<String, SSOToken> tokens = new HashMap<String, SSOToken>();
    private final SecureRandom random = new SecureRandom();

    public static SSOTokenManager getInstance() {
        return instance;
    }

    /** A new token for the principal DN (after its credentials were checked by the caller). */
    public synchronized SSOToken issue(String principalDN) {
        byte[] b = new byte[24];
        random.nextBytes(b);
        StringBuilder id = new StringBuilder();
        for (byte x : b) id.append(String.format("%02x", x & 0xff));
        SSOToken t = new SSOToken(id.toString(), principalDN, MAX_IDLE_MINUTES);
        tokens.put(id.toString(), t);
        return t;
    }

    /** The token with this id; an id this manager did not issue is refused. */
    public synchronized SSOToken createSSOToken(String tokenId) throws SSOException {
        SSOToken t = tokenId == null ? null : tokens.get(tokenId);
        if (t == null) throw new SSOException("unknown sign-on token");
        return t;
    }

    /** Whether the token is one issued here and still valid (an idle one ends here, and its listeners are told). */
    public boolean isValidToken(SSOToken token) {
        synchronized (this) {
            if (token == null || tokens.get(token.getTokenID().toString()) != token || !token.valid) return false;
            if (System.currentTimeMillis() - token.lastAccess <= token.getMaxIdleTimeMillis()) return true;
        }
        end(token, SSOTokenEvent.SSO_TOKEN_IDLE_TIMEOUT);
        return false;
    }

    /** Marks the token as used now. */
    public void refreshSession(SSOToken token) throws SSOException {
        if (!isValidToken(token)) throw new SSOException("session is not valid");
        synchronized (token) {
            token.lastAccess = System.currentTimeMillis();
        }
    }

    private void end(SSOToken token, int type) {
        List<SSOTokenListener> ls;
        synchronized (this) {
            tokens.remove(token.getTokenID().toString());
            token.valid = false;
        }
        synchronized (token) {
            ls = new ArrayList<SSOTokenListener>(token.listeners);
        }
        for (SSOTokenListener l : ls) l.ssoTokenChanged(new SSOTokenEvent(token, type));
    }
}
