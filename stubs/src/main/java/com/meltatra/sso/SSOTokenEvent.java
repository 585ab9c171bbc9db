// Stand-in for the sign-on SDK's token event.
package com.meltatra.sso;

public class SSOTokenEvent {
    /** The token was idle for longer than its maximum idle time. */
    public static final int SSO_TOKEN_IDLE_TIMEOUT = 1;

    private final SSOToken token;
    private final int type;

    SSOTokenEvent(SSOToken token, int type) {
        this.token = token;
        this.type = type;
    }

    public SSOToken getToken() {
        return token;
    }

    public int getType() {
        return type;
    }
}
