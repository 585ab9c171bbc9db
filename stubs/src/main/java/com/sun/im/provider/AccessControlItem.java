// Stand-in for the messaging server's provider SPI: one entry of an AccessControlList.
package com.sun.im.provider;

public class AccessControlItem {
    /** The access granted (1: none). */
    public int access;

    /** The directory name of the user or group the entry is for. */
    public String subjectDistinguishedName;
}
