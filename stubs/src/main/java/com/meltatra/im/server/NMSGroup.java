// Stand-in for the messaging server's group object, as a realm returns it.
package com.meltatra.im.server;

import com.meltatra.im.net.iIMGroup;

public class NMSGroup {
    final iIMGroup group;

    NMSGroup(iIMGroup group) {
        this.group = group;
    }
}
