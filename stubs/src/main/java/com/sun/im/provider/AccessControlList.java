// Stand-in for the messaging server's provider SPI: the access list of a room or news channel, as providers see it.
package com.sun.im.provider;

import java.util.Enumeration;

public interface AccessControlList {
    /** The access of everyone not listed (1: none). */
    int getDefaultAccess();

    /** The AccessControlItems. */
    Enumeration getAccessControlItems();
}
