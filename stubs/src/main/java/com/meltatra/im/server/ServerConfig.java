// Stand-in for the messaging server's configuration: settings read from a Properties that the host fills
// (the stand-in NMS puts its users file there, so the plug-ins' settings may sit in the same file).
package com.meltatra.im.server;

import java.util.Properties;

public class ServerConfig {
    private static ServerConfig current = new ServerConfig(new Properties());

    private final Properties settings;

    public ServerConfig(Properties settings) {
        this.settings = settings;
    }

    public static ServerConfig getServerConfig() {
        return current;
    }

    /** Makes the given configuration the one the plug-ins read. */
    public static void setServerConfig(ServerConfig config) {
        current = config;
    }

    public String getSetting(String key, String dflt) {
        return settings.getProperty(key, dflt);
    }
}
