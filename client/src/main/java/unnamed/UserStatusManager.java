/*
 * Keeps a process-wide cache of user connection status, a static Hashtable mapping user ids to
 * ConnectionInfo entries that the lookup and update methods share. Entries are added or updated by
 * cacheStatus, which the own-status and server-status setters and watched server queries go
 * through. A server query made without watch removes the id instead. Text lookups fall back to a
 * watched server query on a cache miss. A periodic caller can tick entry countdowns with
 * tickAndCheckExpired, and shutdownServices empties the cache.
 */
package unnamed;

import com.meltatra.im.net.UserStatus;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMQueue;
import com.meltatra.im.net.iIMUser;
import com.meltatra.im.util.SafeResourceBundle;
import com.meltatra.im.util.StringUtility;
import com.sun.im.service.CollaborationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;

public class UserStatusManager extends ImManager
{
    public static final int STATE_NONE = 0;

    public static final int STATE_ONE = 1;

    public static final int STATE_TWO = 2;

    static SafeResourceBundle resourceBundle = new SafeResourceBundle("com.meltatra.im.client.manager.manager");
    
    public static final String offlineLabel = resourceBundle.getString("Offline");
    public static final String awayLabel = resourceBundle.getString("Away");
    public static final String idleLabel = resourceBundle.getString("Idle");
    public static final String onlineLabel = resourceBundle.getString("Online");

    public static final String unknownLabel = resourceBundle.getString("Unknown");
    
    /**
     * Keys are user id strings and values are ConnectionInfo entries; Hashtable synchronizes each
     * single call, but check-then-act sequences across calls are not atomic.
     */
    private static Hashtable statusCache = new Hashtable(10);

    /** Creates a new instance of UserStatusManager */
    public UserStatusManager()
    {
    }


    /**
     * The cache is cleared only when the flag is true; false leaves it untouched.
     */
    public static final void clearCacheIf(boolean alwaysClearIMOnline)
    {
        if (alwaysClearIMOnline)
        {
            shutdownServices();
        }
    }


    public static final void shutdownServices()
    {
        statusCache.clear();
    }


    public static final void setUnknownStatus(String uid)
    {
        ConnectionInfo ci = getEntry(uid);
        if (ci != null)
        {
            ci.setMode(-1);
        }
    }


    public static final void setOnlineStatus(String uid)
    {
        ConnectionInfo ci = getEntry(uid);
        if (ci != null)
        {
            ci.setMode(0);
        }
    }


    public static final void setAwayStatus(String uid)
    {
        ConnectionInfo ci = getEntry(uid);
        if (ci != null)
        {
            ci.setMode(2);
        }
    }


    public static final void setIdleStatus(String uid)
    {
        ConnectionInfo ci = getEntry(uid);
        if (ci != null)
        {
            ci.setMode(1);
        }
    }


    public static final boolean isBusy(String uid)
    {
        ConnectionInfo ci = getEntry(uid);
        if (ci != null)
        {
            return ci.isBusy();
        }

        return false;
    }


    public static final boolean isInvisible(String uid)
    {
        ConnectionInfo ci = getEntry(uid);
        if (ci != null)
        {
            return ci.isAlertMode();
        }

        return false;
    }


    public static final boolean isWatched(String uid)
    {
        ConnectionInfo ci = getEntry(uid);
        if (ci != null)
        {
            return ci.isNoneMode();
        }
        return false;
    }


    public static final String getStatusLabel(UserStatus ust)
    {
        // Codes 2 and 6 both map to the offline label; any code not listed, such as 5, yields the
        // unknown label.
        switch (ust.getStatus())
        {
            case 1:
                return onlineLabel;
            case 2:
                return offlineLabel;
            case 3:
                return awayLabel;
            case 4:
                return idleLabel;
            case 6:
                return offlineLabel;
        }
        
        return unknownLabel;
    }


    /**
     * Caches the status for a user.
     * @param usr
     */
    public static final void setUserStatus(iIMUser usr, UserStatus ust)
    {
        cacheStatus(((iIMPrincipal)usr).getUID(), ust);
    }


    public static final void cacheStatus(String uid, UserStatus ust)
    {
        // A null status is ignored, so it can never put a null entry into the cache.
        if (ust == null)
        {
            return;
        }
        ConnectionInfo ci = getEntry(uid);
        if (ci == null)
        {
            ci = new ConnectionInfo(uid, ust);
        }
        else
        {
            // An existing entry is updated in place and then stored again under the same id.
            ci.update(ust);
        }
        statusCache.put(uid, ci);        
    }
    
    
    /**
     * updates the client on the server to change user status.
     * @param usr
     */
    public static final void setServerStatus(iIMUser usr, UserStatus ust)
    {
        if (ust == null || usr == null)
        {
            return;
        }
        try
        {      
            // The cache is written only after the server call returns; if it throws a
            // CollaborationException, the exception is printed and the cached status stays as it
            // was.
            connectionFactory.setUserStatus(ust.getStatus(), ust.getReason());
            cacheStatus(((iIMPrincipal)usr).getUID(), ust);
        }
        catch (CollaborationException e)
        {
            System.out.println(e);
        }        
    }

    
    public static final void setOwnStatus(int status, String statusText, int visibleTo)
    {
        getEntry(ClientPolicy.getCurrentUid());

        UserStatus ust = new UserStatus(status, statusText, visibleTo);
        iIMPrincipal myself = ClientPolicy.getCurrentUser();
        if (ust == null || myself == null)
        {
            return;
        }
        cacheStatus(myself.getUID(), ust);
    }

    

    public static final void setStatusAsync(iIMUser usr, UserStatus ust)
    {
        // The update runs later on the shared worker rather than on the calling thread.
        worker.addRunnable(new StatusUpdateTask(usr, ust));
    }


    public static final ConnectionInfo getEntry(String uid)
    {
        return (ConnectionInfo)statusCache.get(uid);
    }


    public static final String getStatusText(String uid)
    {
        ConnectionInfo ci = (ConnectionInfo)statusCache.get(uid);

        if (ci == null)
        {
            getUserStatusFromServer(uid, true);
            ci = (ConnectionInfo)statusCache.get(uid);
        }
        
        return (ci == null) ? null : ci.reason;
    }



    public static final String[] getUserIds()
    {
        // The result is a snapshot of the keys at this moment; later cache changes do not affect
        // the returned array.
        Vector k = toVector(statusCache.keys());
        String[] uids = new String[k.size()];
        k.copyInto(uids);
        return uids;
    }
    
    
    public static final boolean tickAndCheckExpired()
    {
        // Only positive countdowns are decremented. For example, countdowns 2, 1 and 0 become 1, 0
        // and 0, and the method returns true because one entry reached zero on this tick.
        boolean expired = false;
        for (ConnectionInfo ci : (Collection<ConnectionInfo>) statusCache.values())
        {
            if (ci.countdown > 0)
            {
                ci.countdown--;
                if (ci.countdown == 0)
                    expired = true;
            }
        }
        return expired;
    }
    

    public static final String[] getActiveIds()
    {
        Vector k = toVector(statusCache.keys());
        
        ArrayList newKeys = new ArrayList();
        String aString = "";
        
        for (int i = 0; i < k.size(); i++)
        {
            aString = (String) k.get(i);
            ConnectionInfo ci = (ConnectionInfo)statusCache.get(aString);
            // Only ids whose entry does not report unavailable go into the result.
            if (!ci.isUnavailable())
            {
                newKeys.add(aString);
            }
        }
        return (String[]) newKeys.toArray(new String[newKeys.size()]);
    }


    public static final boolean isKnown(String uid)
    {
        return statusCache.containsKey(uid);
    }

    
    public static final UserStatus[] getUsersStatusFromServer(String[] uids, boolean watch)
    {
        // Null or empty input returns null without contacting the server.
        if (uids == null || uids.length == 0)
            return null;

        Vector cuids = new Vector(20);
        Vector cname = new Vector(20);
                
        for (int i = 0; i < uids.length; i++)
        {
            // Ids starting with "g:" are never sent, and with watch set, ids already cached are
            // skipped as well.
            if (uids[i].startsWith("g:"))
                continue;
            
            if (watch && statusCache.containsKey(uids[i]))
                continue;
            
            String localPart = StringUtility.getLocalPartFromAddress(uids[i]);
            String domain = StringUtility.getDomainFromAddress(uids[i], ImManager.connectionFactory.getServerName());

            // Queues and uids are appended in step, so index i of the server's result pairs with
            // modUids[i] below.
            cname.addElement(new iIMQueue(localPart, domain));
            cuids.addElement(uids[i]);

            debugLog("DEBUG UserStatusManager.getUsersStatusFromServer(): ids[" + i + "]:" + uids[i] + " - watch: " + watch);
        }
        
        String[] modUids = new String[cuids.size()];
        cuids.copyInto(modUids);

        iIMQueue[] que = new iIMQueue[cname.size()];
        cname.copyInto(que);
        
        try
        {
            UserStatus[] ustates = ImManager.connectionFactory.getUserStatus(que, watch);
            for (int i = 0; i < ustates.length; i++)
            {
                // With watch set, each result is cached; without it, the id is dropped from the
                // cache, so a later lookup misses.
                if (watch)
                {
                    cacheStatus(modUids[i], ustates[i]);
                }
                else
                {
                    statusCache.remove(modUids[i]);
                }
            }

            return ustates;
        }
        catch (Exception e)
        {
            // Any exception is printed and the method returns null, leaving entries already
            // handled in this loop as they are.
            System.err.println(e);
        } //end try
        
        return null;
    }


    public static final UserStatus getUserStatusFromServer(String uid, boolean watch)
    {
        // When watching an id already in the cache, null is returned without a server call, not
        // the cached status.
        if (watch)
        {
            if (statusCache.containsKey(uid))
            {
                return null;
            }//end if
        }//end if
        debugLog("" + uid + "   DEBUG: getUserStatusFromServer() " + watch);        

        UserStatus ust = null;
        
        if (uid.startsWith("g:"))
            return null;

        // The id is split at its first "@", so "x@y" gives local part "x" and domain "y"; an id
        // without "@" returns null.
        int pos = uid.indexOf("@");
        if (pos < 0)
            return null;

        try
        {
            ust = ImManager.connectionFactory.getUserStatus(new iIMQueue(uid.substring(0, pos), uid.substring(pos+1)), watch);
            if (watch)
            {
                cacheStatus(uid, ust);
            }
            else
            {
                statusCache.remove(uid);
            }
        }
        catch (Exception e)
        {
            // On failure the exception is printed and null is returned, because ust is still null
            // at that point.
            System.out.println(e);
        }

        return ust;
    }
}
