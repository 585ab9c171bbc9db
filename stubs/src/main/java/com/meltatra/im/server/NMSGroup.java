// Stand-in for the messaging server's group object, as a realm returns it.
package com.meltatra.im.server;

public class NMSGroup {
    NMSGroup() {
    }
}
