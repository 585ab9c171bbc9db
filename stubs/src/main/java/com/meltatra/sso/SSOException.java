// Stand-in for the sign-on SDK's exception: the token is not one this service issued, or is no longer valid.
package com.meltatra.sso;

import com.sun.identity.common.L10NMessageImpl;

public class SSOException extends L10NMessageImpl {
    public SSOException(String msg) {
        super(msg);
    }
}
