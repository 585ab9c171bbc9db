// Stand-in for the access-manager SDK's directory exception.
package com.meltatra.am.sdk;

public class AMException extends Exception {
    public AMException(String msg) {
        super(msg);
    }
}
