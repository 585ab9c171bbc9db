// Stand-in for the sign-on SDK's token id: the random string a client presents.
package com.meltatra.sso;

public class SSOTokenID {
    private final String id;

    SSOTokenID(String id) {
        this.id = id;
    }

    public String toString() {
        return id;
    }
}
