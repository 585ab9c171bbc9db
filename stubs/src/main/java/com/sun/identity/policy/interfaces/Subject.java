// Stand-in for the identity SDK's policy subject: the DNs (users, roles, organisations) a policy applies to.
package com.sun.identity.policy.interfaces;

import java.util.Set;

public interface Subject {
    Set getValues();
}
