package unnamed;

import com.meltatra.im.net.BooleanAccessControlList;
import com.meltatra.im.net.Destination;
import com.meltatra.im.net.DestinationAccessControlList;
import com.meltatra.im.net.iIMUser;
import com.sun.im.service.CollaborationException;

/**
 * Static helpers for access checks. Most of them turn a CollaborationException into a printed
 * message and a false or null result.
 */
public class AccessControlUtil extends ImManager {

	static {
		initialize();
	}

	public static final void ensureInitialized() {
		initialize();
	}
	
	public static final void initialize() {
	}
	
	/**
	 * Illegal file-name characters are mapped to '_', and '=' to '-'. The mapping is not
	 * reversible, so two screen names can give the same file name: "a/b" and "a:b" both become
	 * "a_b".
	 */
	public static final String toSafeFileName(String name) {
		// replace character that are illegal in filenames.
		// the 'safe' name may not always be the exact reflection of the screenname
		
		name = name.replace('/', '_');
		name = name.replace('\\', '_');
		name = name.replace('@', '_');
		name = name.replace(':', '_');
		name = name.replace('=', '-');
		return name;
	}
	
	/**
	 * check isAdmin access on the destination
	 */
	public static final boolean canManageDestination(Destination destination) {
		boolean isAdmin = false;
		
			Destination[] check = new Destination[] {destination};
			
			try {
				// The level values 14, 6 and 2 match those produced by
				// AddDestinationDialog.mapAccessLevel for manage, write and read. The result for
				// the single destination is taken from [0].
				isAdmin = connectionFactory.checkDestinationACL(
	                                                                 destination.getLocation(), 
				                                                         check, 
					                                                     14)[0];
			} catch (CollaborationException exc) {
				System.out.println(exc);
			}
		return isAdmin;
	}

	/**
	 * check if the current user can save/restore its settings.
	 */
	public static final boolean canUseUserSettings() {
		return ConfigStore.isConfAccess(config.userSettings);
	}

	
	/**
	 * check write access on the destination
	 */
	public static final boolean canWriteDestination(Destination destination) {
		boolean isAdmin = false;
		try {
			Destination[] check = new Destination[] {destination};
			
			isAdmin = connectionFactory.checkDestinationACL(destination.getLocation(), 
					                                                     check, 
					                                                     6)[0];
		} catch (CollaborationException exc) {
			System.out.println(exc);
		}
		return isAdmin;
	}
	
	/**
	 * check read access on the destination quietly, without throwing exceptions
	 */
	public static final boolean canReadDestinationQuietly(Destination destination) {
		boolean b = false;
		try {
			b = canReadDestination(destination);
		} catch (CollaborationException exc) {
			System.out.println(exc);
		}
		return b;
	}

	/**
	 * check read access on the destination
	 */
	public static final boolean canReadDestination(Destination destination) throws CollaborationException {
		
		boolean isAdmin = false;

		try {
			Destination[] check = new Destination[] {destination};
			
			isAdmin = connectionFactory.checkDestinationACL(destination.getLocation(), 
	                                                                     check, 
	                                                                     2)[0];
		} catch (CollaborationException exc) {
			System.out.println(exc);
			throw exc;
		}
		return isAdmin;
	}

	/**
	 * check if the user can save his settings.
	 */
	public static final boolean canSaveUserSettings() {
		boolean isAdmin = false;

		try {
			isAdmin = connectionFactory.checkSaveUserSettingsACL(config.server);
		} catch (CollaborationException exc) {
			System.out.println(exc);
		}
		return isAdmin;
	}

	/**
	 * check if the user can send alerts to other users.
	 */
	public static final boolean canSendAlerts() {
		boolean isAdmin = false;
		try {
			isAdmin = connectionFactory.checkSendAlertsACL(config.server);
		} catch (CollaborationException exc) {
			System.out.println(exc);
		}
		return isAdmin;
	}

	/**
	 * check if the user can send and receive watch messages.
	 */
	public static final boolean canWatch() {
		boolean isAdmin = false;
		try {
			isAdmin = connectionFactory.checkWatchACL(config.server);
		} catch (CollaborationException exc) {
			System.out.println(exc);
		}
		return isAdmin;
	}

	/**
	 * check if the user has admin access.
	 */
	public static final boolean canAdminister() {
		boolean isAdmin = false;
		try {
			isAdmin = connectionFactory.checkAdminACL(config.server);
		} catch (CollaborationException exc) {
			System.out.println(exc);
		}
		return isAdmin;
	}

	/**
	 * check if the user can add and delete topics.
	 */
	public static final boolean canAddDeleteTopics() {
		boolean isAdmin = false;
		try {
			isAdmin = connectionFactory.checkTopicsAddDelACL(config.server);
		} catch (CollaborationException exc) {
			System.out.println(exc);
		}
		return isAdmin;
	}

	/**
	 * check if the user can add and delete rooms.
	 */
	public static final boolean canAddDeleteRooms() {
		boolean isAdmin = false;
		try {
			isAdmin = connectionFactory.checkRoomsAddDelACL(config.server);
		} catch (CollaborationException exc) {
			System.out.println(exc);
		}
		return isAdmin;
	}

	
	/**
	 * check the access of the given users.
	 */
	public static final boolean[] checkUsersACL(String server, iIMUser[] users) {
		boolean[] result = null;
		try {
			result = connectionFactory.checkUserACL(server, users);
		} catch (CollaborationException exc) {
			System.out.println(exc);
		}
		return result;
	}

	/**
	 * check the access of a single user.
	 */
	public static final boolean checkUserACL(String server, iIMUser user) {
		boolean result = false;
		boolean[] r = checkUsersACL(server, new iIMUser[] {user});
		// A failed lookup (null result) counts as no access.
		if(r != null)
			result = r[0];
		return result;
	}

	/**
	 * 	Return the BooleanAccessControlList value for the given user.
	 *
	 *	@return		A ACL for the given user, or null on failure.
	 */
	public static final com.meltatra.im.net.BooleanAccessControlList getUserACL(
																			  String adminId,
	                                                                   iIMUser user) {
		try {
			return(connectionFactory.getUserACL(adminId, user));

		} catch (Exception e) {
			System.out.println(e);
			return(null);
		}
	}

	/**
	 *	Set the BooleanAccessControlList value for the given user.
	 */
	public static final void saveUserACL(
			                              String adminId,
	                                      iIMUser user,
	                                      BooleanAccessControlList acl)  {
		try {
			connectionFactory.setUserACL(adminId, user, acl);
		} catch (Exception e) {
			System.out.println(e);
		}
	}

	/**
	 *	Queue the Set BooleanAccessControlList value for the given user.
	 */
	public static final void queueUserACL(
			                              String adminId,
	                                      iIMUser user,
	                                      BooleanAccessControlList acl)  {
		// Runs later on the worker, so errors from the update do not reach the caller.
		worker.addRunnable(new UserAccessUpdater(adminId,user,acl));
	}
	
	/**
	 * Save the destination and set its DestinationAccessControlList value.
	 */
	public static final void saveDestinationACL(
			                              DestinationAccessControlList roomACL,
	                                      Destination destination)  {
		try {			
			// The properties are saved before the ACL is set. If the save throws, the ACL is not
			// set.
			connectionFactory.saveDestinationProperties(destination);
			connectionFactory.setDestinationACL(roomACL, destination);
		} catch (CollaborationException e) {
			
			System.out.println(e);
		}
	}

	/**
	 *	Queue the Set DestinationAccessControlList value for the given destination.
	 */
	public static final void queueDestinationACL(
			                              DestinationAccessControlList roomACL,
	                                      Destination destination)  {
		worker.addRunnable(new DestinationAclTask(roomACL, destination));
	}

}
