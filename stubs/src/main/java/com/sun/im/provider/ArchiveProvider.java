// Stand-in for the messaging server's provider SPI: an archive provider, which the server opens and closes, and
// tells of logins, alerts (with the access list the server worked out, when it did), conferences and invitations.
package com.sun.im.provider;

import com.sun.im.service.ReadOnlyMessage;

import java.util.List;

public abstract class ArchiveProvider {
    public abstract void open() throws Exception;

    public abstract void close();

    public abstract void onLogin(String uid);

    public abstract void onLogout(String uid);

    /** An alert sent. */
    public abstract void onMessage(ReadOnlyMessage message);

    /** An alert sent, with the uids that may read it. */
    public abstract void onMessage(List accessList, ReadOnlyMessage message);

    /** A private conference (chat) set up by uid. */
    public abstract void onSetup(String conferenceAddress, String uid);

    public abstract void onJoin(String conferenceAddress, String uid);

    public abstract void onLeave(String conferenceAddress, String uid);

    public abstract void onClose(String conferenceAddress, String uid);

    public abstract void onConferenceMessage(String conferenceAddress, ReadOnlyMessage message);

    public abstract void onInvite(String conferenceAddress, ReadOnlyMessage message);
}
