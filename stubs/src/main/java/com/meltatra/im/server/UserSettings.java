// Stand-in for the messaging server's user settings store: the back end the server asks for a user's settings
// (properties), presence access list and rosters (contacts, conferences, news channels). A plug-in (e.g.
// LDAPUserSettings) supplies the store.
package com.meltatra.im.server;

import com.meltatra.im.net.BooleanAccessControlList;
import com.meltatra.im.net.iIMUser;
import com.sun.im.xmpp.RosterDocument;

import java.util.Map;
import java.util.Properties;

public abstract class UserSettings {

    protected abstract Properties getUserProperties(iIMUser user);

    /** Stores the properties; with merge, on top of the ones stored. */
    protected abstract void saveUserProperties(Properties props, iIMUser user, boolean merge) throws Exception;

    /** Stores attributes (name -> String or Set of values) of the user. */
    protected abstract void saveUserAttributes(Map attributes, iIMUser user) throws Exception;

    protected abstract BooleanAccessControlList getPresenceACL(iIMUser user) throws Exception;

    protected abstract void savePresenceACL(iIMUser user, BooleanAccessControlList acl) throws Exception;

    protected abstract RosterDocument getRoster(iIMUser user) throws Exception;

    protected abstract void saveRoster(iIMUser user, RosterDocument roster) throws Exception;

    protected abstract RosterDocument getConferenceRoster(iIMUser user) throws Exception;

    protected abstract void saveConferenceRoster(iIMUser user, RosterDocument roster) throws Exception;

    protected abstract RosterDocument getNewsRoster(iIMUser user) throws Exception;

    protected abstract void saveNewsRoster(iIMUser user, RosterDocument roster) throws Exception;

    /** The current properties (none when null) with the updates put over them. */
    protected Properties mergeProperties(Properties current, Properties update) {
        Properties p = new Properties();
        if (current != null) {
            p.putAll(current);
        }
        if (update != null) {
            p.putAll(update);
        }
        return p;
    }
}
