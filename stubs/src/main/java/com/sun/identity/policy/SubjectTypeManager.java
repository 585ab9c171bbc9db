// Stand-in for the identity SDK's subject type manager.
package com.sun.identity.policy;

import com.sun.identity.policy.interfaces.Subject;

public class SubjectTypeManager {
    SubjectTypeManager() {
    }

    public String getSubjectTypeName(Subject subject) {
        return ((Policy.TypedSubject) subject).type;
    }
}
