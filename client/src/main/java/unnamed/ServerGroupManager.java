package unnamed;

import com.meltatra.im.net.iIMGroup;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMUser;
import com.sun.im.service.CollaborationException;

import java.util.Hashtable;

public class ServerGroupManager extends ImManager
{    

	// Maps group names to the users in that group
	private static Hashtable groupUsersCache = new Hashtable();

	public static final String GROUP_PREFIX = "g:";
	
	public final static void resetCache()
	{
		// Resetting only clears the group-member cache. No connection is closed.
		shutdownServices();
	}
	
	public final static void shutdownServices()
	{
		groupUsersCache.clear();
	}

	public final static void initialize(){
	} 
	 
	


	/** 
	 * Returns the groups defined on the given server, or null on failure.
	 */
	public final static iIMGroup[] fetchGroups(String server)
	{
		try
		{
			debugLog("ServerGroupManager.getGroupsFromServer(String): Server: >"+server+"<");
			iIMGroup[] iIMGroups = connectionFactory.getGroups(server);
			
			// If getGroups returns null, this line throws a NullPointerException, which is not
			// caught.
			debugLog("ServerGroupManager.getGroupsFromServer(String): found: "+iIMGroups.length+" groups");
			return iIMGroups;
		}
		catch(CollaborationException ce)
		{
			System.out.println(ce);
		}
		return null;
	}
	
	/** 
	 * Returns the name of the connected server as a one-element array.
	 */
	public final static String[] getServerNames()
	{
		String[] serverNames = new String[1];
		serverNames[0] = connectionFactory.getServerName();
		return serverNames;
	}


	/** 
	 * Returns the server names known to the connection, or null on failure.
	 */
	public final static String[] listServers()
	{
		String[] servers = null;
		try
		{
			servers = 	connectionFactory.getServers();
		}
		catch(Exception ce)
		{
			System.out.println(ce);
		}
		return servers;
	}

	 public final static boolean isMemberOf(iIMUser user,iIMGroup group) 
	 {
		try {
			return connectionFactory.isMemberOf(user,group);
		} catch (CollaborationException e) {
			System.out.println(e.getMessage());
		}
		return false;
	}


	/**
	 * Strips the group prefix from the input string and returns it.
	 *
	 * @param groupName the name of the group
	 * @return the stripped id
	 */
	public final static String stripGroupPrefix(String groupName) {
		if (groupName.startsWith(GROUP_PREFIX)) {
			groupName =
				groupName.substring(GROUP_PREFIX.length());
		}
		return groupName;
	}
		

	/** 
	 * Returns the users of the given group, fetched from the server.
	 */
	public final static iIMUser[] getGroupUsers(iIMGroup group)
	{
        return fetchGroupUsers(((iIMPrincipal)group).getUID());
	}	
    
    public final static iIMUser[] fetchGroupUsers(String id) {
        // The server is queried with the group name without "g:". Fetched users are added to
        // UserCache and to groupUsersCache. Any failure gives null.
        String groupName = stripGroupPrefix(id);
        try {
            iIMUser[] users = connectionFactory.getiIMUsersInGroup(groupName);
            UserCache.addPrincipals(users);
            if (users != null) {
                groupUsersCache.put(groupName, users);
            }
            return users;
        } catch(Exception e) {
            System.out.println(e);
        }
        return null;
    }
    
	/** 
	 * Returns the cached users of a group; the server is the part of the uid after '@'.
	 */
	public final static iIMUser[] getGroupUsersByUid(String uid)
	{
		// With no '@', indx is -1, so the whole uid is used as the server name.
		int indx = uid.indexOf("@");
		return getCachedGroupUsers(uid,uid.substring(indx+1));
	}	
	/** 
	 * Returns the cached users of the given group.
	 */
	public final static iIMUser[] getGroupUsersOnServer(iIMGroup group)
	{
		return getCachedGroupUsers(((iIMPrincipal)group).getUID(), ((iIMPrincipal)group).getServer());
	}
	/** 
	 * Returns the cached users of a group, or null if none are cached.
	 */
	public final static iIMUser[] getCachedGroupUsers(String groupId,String server)
	{
		String groupName = stripGroupPrefix(groupId);
		debugLog("ServerGroupManager.getUsersInGroup(): uid: >"+groupName+"< - server: >"+server+"<");
		// Entries are stored by fetchGroupUsers, so this returns null until the group has been fetched.
		return (iIMUser[]) groupUsersCache.get(groupName); 
	}
	
}
