// Stand-in for the identity SDK's service-management exception.
package com.sun.identity.sm;

public class SMSException extends Exception {
    public SMSException(String msg) {
        super(msg);
    }
}
