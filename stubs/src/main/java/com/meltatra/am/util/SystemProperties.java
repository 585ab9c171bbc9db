// Stand-in for the access-manager SDK's configuration (its server protocol, host, port, admin account): the values
// are Java system properties of the same names.
package com.meltatra.am.util;

public class SystemProperties {
    public static String get(String key) {
        return System.getProperty(key);
    }
}
