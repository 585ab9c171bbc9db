// Stand-in for the messaging server's provider SPI: a single sign-on provider, which the server opens, asks to
// verify a sign-on token given at login, asks to refresh the session of a logged-in user, and closes.
package com.sun.im.provider;

import java.util.Map;
import java.util.Set;

public interface SSOProvider {
    void open() throws Exception;

    /** Whether the token signs in the user; fills attributes with the user's values of attributeNames. */
    boolean verify(String uid, String token, Map attributes, Set attributeNames);

    /** Keeps the sign-on session of the user (fully qualified uid) alive; false when it is gone. */
    boolean refresh(String uid);

    void close();
}
