// Stand-in for the messaging server's single sign-on settings: the mode comes from the setting iim_server.sso.mode
// (-1: sign-on only, no directory authentication; 0, the default: none).
package com.meltatra.im.server;

public class SSO {
    public static int getMode() {
        return Integer.parseInt(ServerConfig.getServerConfig().getSetting("iim_server.sso.mode", "0").trim());
    }
}
