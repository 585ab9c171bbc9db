// Stand-in for the sign-on SDK's token listener, told when a token ends.
package com.meltatra.sso;

public interface SSOTokenListener {
    void ssoTokenChanged(SSOTokenEvent event);
}
