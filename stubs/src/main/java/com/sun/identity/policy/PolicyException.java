// Stand-in for the identity SDK's policy exception.
package com.sun.identity.policy;

public class PolicyException extends Exception {
}
