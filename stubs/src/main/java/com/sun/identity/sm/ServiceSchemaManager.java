// Stand-in for the identity SDK's schema manager: the service schemas put into AMDirectory.
package com.sun.identity.sm;

import com.meltatra.am.sdk.AMDirectory;
import com.meltatra.sso.SSOException;
import com.meltatra.sso.SSOToken;
import com.meltatra.sso.SSOTokenManager;

import java.util.Set;

public class ServiceSchemaManager {
    private final String service;

    public ServiceSchemaManager(SSOToken token, String service, String version) throws SSOException, SMSException {
        if (!SSOTokenManager.getInstance().isValidToken(token)) throw new SSOException("session is not valid");
        if (!AMDirectory.hasService(service)) throw new SMSException("no service " + service);
        this.service = service;
    }

    public ServiceSchema getSchema(SchemaType type) throws SMSException {
        return new ServiceSchema(AMDirectory.getSchema(service, type));
    }

    public Set getServiceAttributeNames(SchemaType type) throws SMSException {
        return AMDirectory.getSchema(service, type);
    }
}
