/*
 * Keeps a static table of principals keyed by lower-cased UID and resolves UIDs from it before
 * asking the server through ImManager.connectionFactory. On a cache miss the lookup methods call
 * getPrincipalFromServer, which caches whatever principal it gets back. getPrincipalFromUid and
 * getDisplayName go further on failure and cache a fake user from createFakeUser, so the same UID
 * is not looked up again. A "g:" prefix marks a group UID, which the server lookup strips before
 * asking for a group. The remaining helpers convert between principal collections and UID arrays
 * or vectors.
 */
package unnamed;

import com.meltatra.im.net.Message;
import com.meltatra.im.net.iIMGroup;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMUser;
import com.meltatra.im.util.StringUtility;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

public class UserCache extends ImManager {

	/**
	 * Shared by all callers; keys are lower-cased UIDs, so lookups ignore case.
	 */
	private static Hashtable principalCache = new Hashtable(20);

	/**
	 * Passing true empties the cache first; either way the configured current user is put back
	 * when config is set.
	 */
	public static final void refresh(boolean param) {
		if (param)
			shutdownServices();

		if (config != null)
			addPrincipal(config.currentUser); // cache the logged in user, so we
																				// don't have to ask the server for his own info
	}

	public static final void shutdownServices() {
		principalCache.clear();
	}

	public static final void addPrincipal(iIMPrincipal parm) {
		if (parm == null)
			return;

		// Lower-casing makes Bob@Host and bob@host one entry, and a later principal with the same
		// key replaces the earlier one.
		String uid = parm.getUID().toLowerCase();
		principalCache.put(uid, parm);
	}

	public static final void addPrincipals(iIMPrincipal[] parm) {
		if (parm == null)
			return;

		for (int i = 0; i < parm.length; i++)
			addPrincipal(parm[i]);
	}

	public static final boolean containsUid(String uid) {
		// uid must not be null, since it is lower-cased before the lookup.
		String key = uid.toLowerCase();
		return principalCache.containsKey(key);
	}

	public static final iIMUser getSenderUser(Message parm) {
		// The sender may resolve to a fake user or come from the server, and the cast throws
		// ClassCastException if it resolves to a group.
		return (iIMUser) getPrincipalFromUid(parm.getFrom().getUID());
	}

	/*
	 * Returns the principal with the uid. First searchs the local cache, then asks the server. Note, this method may make a network call. If
	 * it does not find the principal from an online search, it creates a fake user with a fake but user-friendly nickname.
	 */
	public static final iIMPrincipal getPrincipalFromUid(String uid) {
		iIMPrincipal parm = null;
		String realUID=uid;
        
        // Need to hack around group addressing:
        if (realUID.startsWith("g:"))
            realUID = realUID.substring("g:".length());
		
		// Only the cache key drops the prefix, so g:team@host is looked up as team@host.
		parm = (iIMPrincipal) principalCache.get(realUID.toLowerCase());
		if (parm != null)
			return parm;
		else {
			// The check uses the original uid; an uncached uid without @ gives null and no server
			// call.
			if (uid.indexOf("@") < 0){
				return null;
            }
			ImManager.debugLog("DEBUG: UserCache.getPrincipalFromUid(): uid: " + uid);
			// Passes the prefixed uid on so getPrincipalFromServer can choose the group lookup.
			parm = getPrincipalFromServer(uid);
			if (parm == null){
				parm = createFakeUser(uid);
            }
			addPrincipal(parm);
			return parm;
		}
	}

	public static final iIMUser createFakeUser(String uid) {
		iIMUser user;
		ImManager.debugLog("DEBUG UserCache.createFakeUser(): User Not Found: " + uid);
		// A null uid gives a user built from the string unknown in all three arguments, and the
		// method returns before any address parsing.
		if (uid == null) {
			String user_name = "unknown";
			String err = user_name;
			return new iIMUser(user_name, user_name, err);
		}

		String domain = StringUtility.getDomainFromAddress(uid, null);
		if (domain == null) {
			System.err.println("DEBUG no domain in name");
			return new iIMUser(uid, "null", uid);
		}
		else {
			// Built from the address's local part and domain, with the full uid as the third
			// argument.
			user = new iIMUser(StringUtility.getLocalPartFromAddress(uid), domain , uid);
		}
		return user;
	}

	public static final iIMPrincipal[] getPrincipals(String[] details) {
		if (details == null)
			return null;

		// The result has one slot per name, with null where the server finds nothing; no fake
		// users are made, and "g:" keys are not stripped before the cache lookup.
		iIMPrincipal[] result = new iIMPrincipal[details.length];
		for (int i = 0; i < details.length; i++) {
			iIMPrincipal p = (iIMPrincipal) principalCache.get(details[i].toLowerCase());
			if (p == null) {
				result[i] = getPrincipalFromServer(details[i]);
			}
			else {
				result[i] = p;
			}
		}
		return result;
	}

	public static final iIMUser[] getUsersExpandingGroups(String[] details) {
		if (details == null)
			return null;

		iIMPrincipal[] ps = getPrincipals(details);
		LinkedList localList = new LinkedList();

		// Null slots fail both instanceof tests and are skipped; users from several groups are
		// added without removing duplicates.
		for (int j = 0; j < ps.length; j++) {
			if (ps[j] instanceof iIMUser)
				localList.add(ps[j]);
			else if (ps[j] instanceof iIMGroup) {
				iIMUser[] groupUsers = ServerGroupManager.getGroupUsersOnServer((iIMGroup) ps[j]);
				if (groupUsers != null)
					for (int k = 0; k < groupUsers.length; k++)
						localList.add(groupUsers[k]);
			}
		}

		return (iIMUser[]) localList.toArray(new iIMUser[localList.size()]);
	}

	/*
	 * Returns a Vector of Principal objects from the converted names passed in. No Duplicates.
	 */
	public static final Vector getUniquePrincipals(String[] details) {
		if (details == null)
			return null;

		// Keeps first-seen order and drops repeats by Vector.contains, which compares with equals;
		// names the server cannot resolve are left out, so the result may be shorter than details.
		Vector result = new Vector(5);
		for (int i = 0; i < details.length; i++) {
			iIMPrincipal p = (iIMPrincipal) principalCache.get(details[i].toLowerCase());
			if (p == null) {
				iIMPrincipal principal = getPrincipalFromServer(details[i]);
				if ((principal != null) && (result.contains(principal) == false))
					result.addElement(principal);
			}
			else if (result.contains(p) == false)
				result.addElement(p);
		}
		return result;
	}

	public static final iIMUser[] getUsersFromServer(String[] uids) {
		Object p = null;
		try {
			// Any exception, including a failed cast of the returned value, is printed to standard
			// output and gives null.
			p = ImManager.connectionFactory.getiIMUsersFromUIDs(uids);
			addPrincipals((iIMUser[]) p);
			return (iIMUser[]) p;
		}
		catch (Exception e) {
			System.out.println(e);
		}
		return null;
	}

	/*
	 * Note: May make a network call to get the name. Returns the iIMPrincipal for the uid passed in and adds it to the cache. No attempt is
	 * made to find the Principal in the cache first.
	 */
	public static final iIMPrincipal getPrincipalFromServer(String uid) {
		iIMPrincipal parm = null;
		try {
			Object p = null;

            // Group or User?
            if (uid.startsWith("g:"))
                p = connectionFactory.getiIMGroupFromUID(uid.substring("g:".length()));    
            else
                p = connectionFactory.getiIMUserFromUID(uid);

			// A null or non-principal reply is treated as not found, and nothing is cached.
			if (p == null) {
				return null;
            }
			else if (p instanceof iIMPrincipal) {
				parm = (iIMPrincipal) p;
				addPrincipal(parm);
				return parm;
			}
			else {
				return null;
			}
		}
		catch (Exception e) {
			// Callers cannot tell a failed call from a principal that does not exist, since both
			// give null.
			System.err.println("Exception thrown in UserCache.getPrincipalFromServer(): " + e);
			return null;
		}
	}

	public static final String getDisplayName(String uid) {
		iIMPrincipal parm = null;
		// No "g:" stripping here; on a total miss the raw uid is returned as the name and a fake
		// user is cached for it.
		parm = (iIMPrincipal) principalCache.get(uid.toLowerCase());
		if (parm == null) {
			parm = getPrincipalFromServer(uid);
			if (parm == null) {
				addPrincipal(createFakeUser(uid));
				return uid;
			}
			else {
				addPrincipal(parm);
			}
		}
		return parm.getDisplayName();

	}

	/**
	 * Every element must be an iIMPrincipal, or the cast throws ClassCastException.
	 */
	public static final String[] getUidsFromVector(Vector parm) {
		String[] result = new String[parm.size()];
		for (int i = 0; i < parm.size(); i++)
			result[i] = ((iIMPrincipal) parm.elementAt(i)).getUID();
		return result;
	}

	public static final String[] getUids(iIMPrincipal[] parm) {
		String[] result = new String[parm.length];
		for (int i = 0; i < parm.length; i++)
			result[i] = parm[i].getUID();
		return result;
	}

	public static final String[] getPrincipalUids(iIMPrincipal[] p) {
		String[] uids = new String[p.length];
		for (int i = 0; i < p.length; i++) {
			uids[i] = p[i].getUID();
		}
		return uids;
	}

	public static final Vector getUidVector(Vector parm) {
		Vector result = new Vector();
		for (int i = 0; i < parm.size(); i++)
			result.addElement(((iIMPrincipal) parm.elementAt(i)).getUID());
		return result;
	}

	public static final Vector getSortedDisplayUids(Vector parm) {
		Vector result = new Vector();
		for (int i = 0; i < parm.size(); i++) {
			// May reach the server and may create fake users; uncached uids without @ give null
			// and are skipped.
			iIMPrincipal p = getPrincipalFromUid((String) parm.elementAt(i));
			if (p == null) {
				continue;
			}
			result.addElement(new NameUidPair(p.getDisplayName(), p.getUID()));
		}
		// Order comes from StringUtility.sort over the name and uid pairs.
		result = StringUtility.sort(result);
		// Rebinds only the local parameter, so the caller's vector is left unchanged.
		parm = new Vector();
		for (int i = 0; i < result.size(); i++) {
			parm.addElement(((NameUidPair) result.elementAt(i)).uid);
		}
		return parm;
	}
}
