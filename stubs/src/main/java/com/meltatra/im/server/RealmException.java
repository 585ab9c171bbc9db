// Stand-in for the messaging server's realm exception (thrown by user look-ups in a Realm).
package com.meltatra.im.server;

public class RealmException extends Exception {
    public RealmException(String s) {
        super(s);
    }
}
