/*
 * Adapts the LDAP realm to an access-manager identity store through one admin SSO token and store
 * connection, created lazily and cleared whenever an SSOException shows the session is gone, so
 * the next call logs in again. When the ACL store mode is 1, the constructor reads the IM and
 * presence service schemas, the DNs of six named roles and the default action values of the
 * default policy into static fields that the getters return. Authentication first tries trySSO,
 * then maps the user's domain to an organization DN, logs the user in there and builds an iIMUser
 * from directory attributes, service attributes and evaluated policy decisions. Search base and
 * domain name lookups translate between domains and organization DNs, with an instance cache of
 * DN-to-domain pairs.
 */
package com.meltatra.im.server;

import com.meltatra.am.sdk.AMException;
import com.meltatra.am.sdk.AMObject;
import com.meltatra.am.sdk.AMOrganization;
import com.meltatra.am.sdk.AMRole;
import com.meltatra.am.sdk.AMStoreConnection;
import com.meltatra.am.sdk.AMUser;
import com.meltatra.im.net.UserSearchReply;
import com.meltatra.im.net.iIMGroup;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMUser;
import com.meltatra.im.util.StringUtility;
import com.meltatra.sso.SSOException;
import com.meltatra.sso.SSOToken;
import com.sun.identity.common.L10NMessageImpl;
import com.sun.identity.policy.ActionDecision;
import com.sun.identity.policy.Policy;
import com.sun.identity.policy.PolicyDecision;
import com.sun.identity.policy.PolicyEvaluator;
import com.sun.identity.policy.PolicyException;
import com.sun.identity.policy.PolicyManager;
import com.sun.identity.policy.ProtectedResource;
import com.sun.identity.policy.Rule;
import com.sun.identity.policy.SubjectTypeManager;
import com.sun.identity.policy.interfaces.Subject;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.SchemaType;
import com.sun.identity.sm.ServiceSchema;
import com.sun.identity.sm.ServiceSchemaManager;
import com.sun.im.identity.util.Auth;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class IdentityRealm extends LDAPRealm {
	
    /**
     * Service names passed to ServiceSchemaManager and PolicyEvaluator; SERVICE_VERSION is the
     * schema version used for all three schema managers the constructor opens.
     */
    public static final String USER_SERVICE = "iPlanetAMUserService";
    public static final String IM_SERVICE = "SunIM";
    public static final String PRESENCE_SERVICE = "SunPresence";
    public static final String SERVICE_VERSION = "1.0";
    public static final String IM_51_SERVICE = "SunIMService"; // previous release service name

	/**
	 * Action names read from the default policy rules in the constructor: all but WATCH_ATTR come
	 * from IM_DEFAULT_RULE, and WATCH_ATTR comes from PRESENCE_DEFAULT_RULE.
	 */
	public static final String TOPICS_ATTR = "sunIMAllowNewsManage";
	public static final String ROOMS_ATTR = "sunIMAllowForumManage";
	public static final String SENDALERTS_ATTR = "sunIMAllowAlertsSend";
    public static final String WATCH_ATTR = "sunPresenceAllowAccess";
    public static final String SAVEUSERSETTINGS_ATTR = "sunIMAllowUserSettings";
	
	/**
	 * Policy names; DEFAULT_POLICY is the one this class reads itself, while any policy name can
	 * be handed to getPolicyUsers.
	 */
	public static final String DEFAULT_POLICY = "Default instant messaging and presence access";
    public static final String ADMIN_POLICY = 
    	"Ability to administer Instant Messaging and Presence Service";
    public static final String TOPICS_POLICY = 
    	"Ability to manage instant messaging news channels";
	public static final String ROOMS_POLICY = 
		"Ability to manage instant messaging conference rooms";
    public static final String SENDALERTS_POLICY = 
    	"Ability to send instant messaging alerts";
	public static final String WATCH_POLICY = 
		"Ability to watch changes on other instant messaging users";
    public static final String SAVEUSERSETTINGS_POLICY = 
    	"Ability to change own instant messaging user settings";
    
    public static final String IM_DEFAULT_RULE = "IMDefaultRule";
    public static final String PRESENCE_DEFAULT_RULE = "PresenceDefaultRule";
	
    /**
     * Role names searched for in the search-base organization; the first match for each name
     * becomes the matching _IM...RoleDN field.
     */
    public static final String ADMIN_ROLE = "IM Administrator";
    public static final String TOPICS_ROLE = "IM News Administrator";
    public static final String ROOMS_ROLE = "IM Conference Rooms Administrator";
    public static final String SENDALERTS_ROLE = "IM Allow Send Alerts Role";
    public static final String WATCH_ROLE = "IM Allow Watch Changes Role";
    public static final String SAVEUSERSETTINGS_ROLE = "IM Allow User Settings Role";
    
	/**
	 * Static, so every instance shares them and each constructor run overwrites them. The name
	 * sets decide which service attributes loadUserAttrsFromIMPresenceService reads and which
	 * policy actions it asks for.
	 */
	public static Set _userAttributeNames = null;
	public static Set _imPolicyAttributeNames = null;
	public static Set _presencePolicyAttributeNames = null;
	/**
	 * Stays null unless the old service schema is found, and loadUserAttrsFromIMPresenceService
	 * skips the old attributes while it is null.
	 */
	public static Set _oldIMServiceAttributeNames = null;
	public static Set _dynamicAttributeNames = null;
	
	/**
	 * A role DN stays null when no role of that name exists or the ACL store mode is not 1; the
	 * matching get...Users method then returns null.
	 */
	public static String _IMAdminRoleDN = null;
	public static String _IMTopicsRoleDN = null;
	public static String _IMRoomsRoleDN = null;
	public static String _IMSendAlertsRoleDN = null;
	public static String _IMWatchRoleDN = null;
    public static String _IMSaveUserSettingsRoleDN = null;
	/**
	 * Snapshot of the admin role members taken in the constructor; getIMAdminUsers queries the
	 * role again instead of returning this set.
	 */
	public static Set _IMAdminUsers = null;

    /**
     * First action value of each default policy rule entry, or null when the defaults were not
     * loaded.
     */
    private static String _topicsDefault = null;
    private static String _roomsDefault = null;
    private static String _sendAlertsDefault = null;
    private static String _watchDefault = null;
    private static String _saveUserSettingsDefault = null;
    
    /**
     * The settings keys equal the default attribute names, so ServerConfig can override which
     * attribute holds an organization's domain while the default stays the same name.
     */
    private static String userDomainAttrDef = "sunPreferredDomain";
    private static String aliasDomainAttrDef = "associatedDomain";

    private static String userDomainAttrName = userDomainAttrDef;
    private static String aliasDomainAttrName = aliasDomainAttrDef;    
    protected static String userDomainAttr;
    protected static String aliasDomainAttr;

    /**
     * Organization DN to domain name cache, filled by _auth and by getDomainName; the shown code
     * never removes entries.
     */
    private HashMap _orgToDomainMap = new HashMap();

    /**
     * Created by getAdminConnection and set back to null after an SSOException so the next call
     * authenticates again; _adminToken is replaced at the same time.
     */
    private AMStoreConnection _adminConnection = null;
    private SSOToken _adminToken = null;

    /**
     * Each run reloads the static state shared with all other instances. The admin connection is
     * opened even when the ACL store mode is not 1, so in that case only the domain attribute
     * names and the connection are set up.
     */
    public IdentityRealm()			
				throws RealmException, FileNotFoundException, IOException, SSOException, SMSException, AMException {

		// initialize temp variables in case of failure
        _userAttributeNames = new HashSet();
        _imPolicyAttributeNames = new HashSet();
        _presencePolicyAttributeNames = new HashSet();
        _dynamicAttributeNames = new HashSet();

        try {
        	ServerConfig sc = ServerConfig.getServerConfig();

			// Domain attribute names are resolved before any store access, because getDomainName
			// reads userDomainAttr on every uncached lookup.
			userDomainAttr = sc.getSetting(userDomainAttrName, userDomainAttrDef);
			aliasDomainAttr = sc.getSetting(aliasDomainAttrName, aliasDomainAttrDef);

			// Create connection as admin user
			getAdminConnection(); // init of _adminToken

            // Only ACL store mode 1 loads schemas, role DNs and policy defaults; in other modes
            // the sets stay empty and the role DNs and defaults keep whatever values they already
            // had.
            if ((NMS.getAclStore() == 1)) {
				Log.out.debug("[Identity] open called, getting user attributes names.");

		        // Schemas are read with the admin token set by getAdminConnection just above;
		        // without that call _adminToken would still be null here.
		        ServiceSchemaManager imSsm = new ServiceSchemaManager(_adminToken, IM_SERVICE, SERVICE_VERSION);

		        ServiceSchema imSs = imSsm.getSchema(SchemaType.USER);
		        _userAttributeNames = imSs.getAttributeSchemaNames();
				Log.out.debug("[Identity] sunIM user service attributes: "+_userAttributeNames);

		        ServiceSchema imDss = imSsm.getSchema(SchemaType.DYNAMIC);
		        _dynamicAttributeNames = imDss.getAttributeSchemaNames();
				Log.out.debug("[Identity] sunIM dynamic service attributes: "+_dynamicAttributeNames);

				// Policy attribute names are the action names later passed to getPolicyDecision
				// for this service.
				_imPolicyAttributeNames = imSsm.getServiceAttributeNames(SchemaType.POLICY);
				Log.out.debug("[Identity] sunIM policy attributes: "+_imPolicyAttributeNames);
		
		        ServiceSchemaManager presenceSsm = new ServiceSchemaManager(_adminToken, PRESENCE_SERVICE, SERVICE_VERSION);

		        ServiceSchema presenceSs = presenceSsm.getSchema(SchemaType.USER);
		        Set presenceUserAttributeNames = presenceSs.getAttributeSchemaNames();
				Log.out.debug("[Identity] sunPresence user service attributes: "+presenceUserAttributeNames);
		        // Presence user and dynamic names are merged into the IM sets, so one
		        // getAttributes call per set later fetches both services' values.
		        _userAttributeNames.addAll(presenceUserAttributeNames);

		        ServiceSchema presenceDss = presenceSsm.getSchema(SchemaType.DYNAMIC);
		        Set presenceDynamicAttributeNames = presenceDss.getAttributeSchemaNames();
				Log.out.debug("[Identity] sunPresence dynamic service attributes: "+presenceDynamicAttributeNames);
		        _dynamicAttributeNames.addAll(presenceDynamicAttributeNames);

				_presencePolicyAttributeNames = presenceSsm.getServiceAttributeNames(SchemaType.POLICY);
				Log.out.debug("[Identity] sunPresence policy attributes: "+_presencePolicyAttributeNames);

				// The old service schema is optional: any failure only leaves
				// _oldIMServiceAttributeNames null and the rest of the constructor continues.
				try {
			        ServiceSchemaManager oldIMSsm = new ServiceSchemaManager(_adminToken, IM_51_SERVICE, SERVICE_VERSION);

					_oldIMServiceAttributeNames = oldIMSsm.getServiceAttributeNames(SchemaType.DYNAMIC);
					Log.out.debug("[Identity] old "+IM_51_SERVICE+" dynamic attributes: "+_oldIMServiceAttributeNames);
				} catch (Exception oe) {
					Log.out.info("[Identity] no old "+IM_51_SERVICE+" attributes: "+oe.getMessage());	
				}

				// load IM role DNs
				String orgDN = removeSpaces(sc.getSetting("iim_ldap.searchbase", ""));

				AMOrganization org = _adminConnection.getOrganization(orgDN);
				Set _IMAdminRoleDNs = org.searchRoles(ADMIN_ROLE, 1);

				// When several roles share the name, the first DN the set's iterator yields is
				// kept; a null or empty result leaves the static field as it was.
				if (_IMAdminRoleDNs != null && _IMAdminRoleDNs.size() > 0) {
					_IMAdminRoleDN = (String) _IMAdminRoleDNs.iterator().next();
				}
				Log.out.debug("[Identity] admin role DNs: "+_IMAdminRoleDNs);
				Log.out.debug("[Identity] admin role DN:  "+_IMAdminRoleDN);

				if (_IMAdminRoleDN != null) {
					AMRole role = _adminConnection.getRole(_IMAdminRoleDN);
					_IMAdminUsers = role.getUserDNs();
					Log.out.debug("[Identity] admin user DNs: "+_IMAdminUsers);
				}


				Set _IMTopicsRoleDNs = org.searchRoles(TOPICS_ROLE, 1);

				if (_IMTopicsRoleDNs != null && _IMTopicsRoleDNs.size() > 0) {
					_IMTopicsRoleDN = (String) _IMTopicsRoleDNs.iterator().next();
				}
				Log.out.debug("[Identity] topics role DN:  "+_IMTopicsRoleDN);


				Set _IMRoomsRoleDNs = org.searchRoles(ROOMS_ROLE, 1);

				if (_IMRoomsRoleDNs != null && _IMRoomsRoleDNs.size() > 0) {
					_IMRoomsRoleDN = (String) _IMRoomsRoleDNs.iterator().next();
				}
				Log.out.debug("[Identity] rooms role DN:  "+_IMRoomsRoleDN);

				Set _IMSendAlertsRoleDNs = org.searchRoles(SENDALERTS_ROLE, 1);

				if (_IMSendAlertsRoleDNs != null && _IMSendAlertsRoleDNs.size() > 0) {
					_IMSendAlertsRoleDN = (String) _IMSendAlertsRoleDNs.iterator().next();
				}
				Log.out.debug("[Identity] send alerts role DN:  "+_IMSendAlertsRoleDN);

				Set _IMWatchRoleDNs = org.searchRoles(WATCH_ROLE, 1);

				if (_IMWatchRoleDNs != null && _IMWatchRoleDNs.size() > 0) {
					_IMWatchRoleDN = (String) _IMWatchRoleDNs.iterator().next();
				}
				Log.out.debug("[Identity] watch role DN:  "+_IMWatchRoleDN);

                Set _IMSaveUserSettingsRoleDNs = org.searchRoles(SAVEUSERSETTINGS_ROLE, 1);
                
                if (_IMSaveUserSettingsRoleDNs != null && _IMSaveUserSettingsRoleDNs.size() > 0) {
                	_IMSaveUserSettingsRoleDN = (String) _IMSaveUserSettingsRoleDNs.iterator().next();
                }
                Log.out.debug("[Identity] save user settings role DN:  "+_IMSaveUserSettingsRoleDN);

				// Defaults come from the two rules of DEFAULT_POLICY; StringUtility.getFirstAttr
				// reduces each action's value set to one string, and a null action-value map
				// leaves that rule's defaults unchanged.
				PolicyManager pm = new PolicyManager(_adminToken);
				
				Policy p = pm.getPolicy(DEFAULT_POLICY);

				Rule r = p.getRule(IM_DEFAULT_RULE);
				Map actVals = r.getActionValues();
				
				if (actVals != null) {

					_topicsDefault = StringUtility.getFirstAttr(actVals.get(TOPICS_ATTR));
					_roomsDefault = StringUtility.getFirstAttr(actVals.get(ROOMS_ATTR));
					_sendAlertsDefault = StringUtility.getFirstAttr(actVals.get(SENDALERTS_ATTR));
                    _saveUserSettingsDefault = StringUtility.getFirstAttr(actVals.get(SAVEUSERSETTINGS_ATTR));
					
				}

                Rule pr = p.getRule(PRESENCE_DEFAULT_RULE);
                Map actionValues = pr.getActionValues();

                if (actionValues != null) {
                    _watchDefault = StringUtility.getFirstAttr(actionValues.get(WATCH_ATTR));
                }
                
				Log.out.debug("[Identity] _topicsDefault: "+_topicsDefault);
				Log.out.debug("[Identity] _roomsDefault: "+_roomsDefault);
				Log.out.debug("[Identity] _sendAlertsDefault: "+_sendAlertsDefault);
				Log.out.debug("[Identity] _saveUserSettingsDefault: "+_saveUserSettingsDefault);
				Log.out.debug("[Identity] _watchDefault: "+_watchDefault);
			}
        } catch(SSOException se) {
			// Each of these failures is logged at info level. In ACL store mode 1 an SSOException is
			// then rethrown, as the role DNs and policy defaults are read only here; the others are
			// swallowed and the constructor returns a partially initialised realm.
			Log.out.info("[Identity] SSOException: "+((L10NMessageImpl)se).getMessage());
			if (NMS.getAclStore() == 1) throw se;
        } catch(SMSException sme) {
			Log.out.info("[Identity] SMSException: "+sme.getMessage());
        } catch(AMException ae) {
			Log.out.info("[Identity] AMException: "+ae.getMessage());
        } catch(PolicyException pe) {
			Log.out.info("[Identity] PolicyException: "+pe.getMessage());
        }
    }

    public void stop() {
    }

    /**
     * Returns the shared admin connection, creating the admin SSO token from the inherited LDAP
     * user name and password when no connection exists. Some callers invoke it only for the side
     * effect of setting _adminToken, as getPolicyUsers does; the connection is rebuilt after any
     * handler resets it to null.
     */
    private AMStoreConnection
    getAdminConnection()
    	throws AMException, SSOException
	{
        if (_adminConnection == null) {
			synchronized(this) {
				_adminToken = Auth.getAdminSSOToken(super.ldapUserName, super.ldapPassword);
				_adminConnection = new AMStoreConnection(_adminToken);
			}
        }
        return(_adminConnection);
    }

	/**
	 * Maps each subject of the named policy to its value set, keyed as subject type name, a colon
	 * and subject name; for example a subject admins of type TypeA gives key TypeA:admins. On
	 * failure the entries gathered so far are returned, possibly an empty map.
	 */
	public Map
	getPolicyUsers(String policy)
	{
		Map policyUsers = new HashMap();
		
		try {
			getAdminConnection();
			PolicyManager pm = new PolicyManager(_adminToken);
			SubjectTypeManager stm = pm.getSubjectTypeManager();
			Policy p = pm.getPolicy(policy);
			Set subjects = p.getSubjectNames();
			Iterator i = subjects.iterator();

			while (i.hasNext()) {
				String subjectName = (String)i.next();
				Subject subject = p.getSubject(subjectName);
				String subjectType = stm.getSubjectTypeName(subject);
				Log.out.debug("getPolicyUsers - TypeName: "+subjectType);
				Set subjectValues = subject.getValues();
				Log.out.debug("getPolicyUsers: "+subjectValues);
				policyUsers.put(subjectType+":"+subjectName, subjectValues);
			}
			return(policyUsers);
		} catch (SSOException ssoe) {
			// Dropping the connection makes the next getAdminConnection call log in again with a
			// fresh admin token; the same reset appears in every SSOException handler below.
			_adminConnection = null;
			Log.out.warning("[Identity] admin connection reset: "+
										((L10NMessageImpl)ssoe).getMessage());
		} catch (Exception e) {
			Log.out.warning("[Identity] getPolicyUsers exception: "+
																e.getMessage());
		}
		return(policyUsers);
	}

	/**
	 * Reads the role's member DNs live from the store; returns null when roleDN is null or the
	 * lookup fails. Every get...Users method below routes through here with a DN loaded by the
	 * constructor.
	 */
	public Set
	getRoleUsers(String roleDN)
	{
		Set roleUsers = null;
		try {
			if (roleDN != null) {
				AMRole role = getAdminConnection().getRole(roleDN);
				roleUsers = role.getUserDNs();
				Log.out.debug("[Identity] "+roleDN+" user DNs: "+roleUsers);
            }
		} catch (SSOException ssoe) {
			_adminConnection = null;
			Log.out.warning("[Identity] admin connection reset: "+
										((L10NMessageImpl)ssoe).getMessage());
		} catch (Exception e) {
			Log.out.warning("[Identity] getRoleUsers exception: "+
																e.getMessage());
		}
		return(roleUsers);
	}

	/**
	 * Each role DN getter returns the value the constructor found, not a fresh search, so role
	 * changes in the store show up only after a new instance is built.
	 */
	public String
	getIMAdminUserRoleDN() { return(_IMAdminRoleDN); }

	public Set
	getIMAdminUsers()
	{
		return(getRoleUsers(_IMAdminRoleDN));
	}

	public String
	getIMTopicsUserRoleDN() { return(_IMTopicsRoleDN); }

	public Set
	getIMTopicsUsers()
	{
		return(getRoleUsers(_IMTopicsRoleDN));
	}

	public String
	getIMRoomsUserRoleDN() { return(_IMRoomsRoleDN); }

	public Set
	getIMRoomsUsers()
	{
		return(getRoleUsers(_IMRoomsRoleDN));
	}

	public String
	getIMSendAlertsUserRoleDN() { return(_IMSendAlertsRoleDN); }

	public Set
	getIMSendAlertsUsers()
	{
		return(getRoleUsers(_IMSendAlertsRoleDN));
	}

	public String
	getIMWatchUserRoleDN() { return(_IMWatchRoleDN); }

	public Set
	getIMWatchUsers()
	{
		return(getRoleUsers(_IMWatchRoleDN));
	}

    public String
    getIMSaveUserSettingsUserRoleDN() { return(_IMSaveUserSettingsRoleDN); }

    public Set
    getIMSaveUserSettingsUsers()
    {
    	return(getRoleUsers(_IMSaveUserSettingsRoleDN));
    }

    /**
     * Each default getter returns the first action value read from DEFAULT_POLICY in the
     * constructor, or null when it was not loaded.
     */
    public String
	getTopicsDefault()
	{
		return(_topicsDefault);
	}

    public String
	getRoomsDefault()
	{
		return(_roomsDefault);
	}

    public String
	getSendAlertsDefault()
	{
		return(_sendAlertsDefault);
	}

    public String
	getWatchDefault()
	{
		return(_watchDefault);
	}

    public String
    getSaveUserSettingsDefault()
    {
        return(_saveUserSettingsDefault);
    }
    
    /**
     * Reads the uid attribute of the user entry at userDN through the admin connection; returns
     * null on any failure.
     */
    public String
    getUid(String userDN)
    {
    	try {
			AMUser u = getAdminConnection().getUser(userDN);
			return(((AMObject)u).getStringAttribute("uid"));
    	} catch (SSOException ssoe) {
			_adminConnection = null;
			Log.out.info("[Identity] admin connection reset: "+
										((L10NMessageImpl)ssoe).getMessage());
    		return(null);
		} catch (Exception e) {
			Log.out.warning("[Identity] getUid exception: "+e.getMessage());
    		return(null);
		}
    }
    
    /**
     * The user's DN comes from the principal's dn value, which createUser stores from the dn entry
     * added by getBasicAttributes; returns null on failure.
     */
    public Set
    getUserRoles(iIMUser user)
    {
    	try {
    		String userDN = ((iIMPrincipal)user).getSingleStringValue("dn");
			AMUser u = getAdminConnection().getUser(userDN);
			return(u.getRoleDNs());
    	} catch (SSOException ssoe) {
			_adminConnection = null;
			Log.out.info("[Identity] admin connection reset: "+
										((L10NMessageImpl)ssoe).getMessage());
    		return(null);
		} catch (Exception e) {
			Log.out.warning("[Identity] getUserRoles exception: "+
	        														e.getMessage());
    		return(null);
		}
    }
    
    /**
     * Passes the call straight to LDAPRealm without changing the principal or group.
     */
    public NMSGroup
    _getNMSGroup(iIMPrincipal principal, iIMGroup nlg)
    	throws RealmException
    {
        return(super._getNMSGroup(principal, nlg));
    }
    
    /**
     * Builds the user from the map loadUserAttributes filled: uid, display name and mail are the
     * first values under the inherited attribute-name keys, the uid gets its special characters
     * quoted, and the dn key supplies the distinguished name. The whole map, including policy
     * results and changableAttrs, stays on the principal.
     */
    private iIMUser
    createUser(Map attrs, String domain)
    {
		String uid = StringUtility.getFirstAttr(attrs.get(super.userUIDAttr));
		iIMUser u = new iIMUser(StringUtility.quoteSpecialCharacters(uid), domain,
					StringUtility.getFirstAttr(attrs.get(super.userDisplayAttr)),
					StringUtility.getFirstAttr(attrs.get(super.userMailAttr)));
    	((iIMPrincipal)u).setDistinguishedName(
    					StringUtility.getFirstAttr(attrs.get("dn")));

		((iIMPrincipal)u).setAllAttributes(attrs);
    	return(u);
    }
    
    /**
     * Adds the entry's DN under dn, which createUser later reads back; the map getAttributes
     * returns is modified in place.
     */
    private Map
    getBasicAttributes(AMUser user, Set attributeNames)
    	throws AMException, SSOException
    {
    	Map attrs = ((AMObject)user).getAttributes(attributeNames);
        attrs.put("dn", ((AMObject)user).getDN());
        return(attrs);
    }

    /*
     * Get all user attributes
     */
    protected void
    loadUserAttributes(SSOToken token, AMUser user, Map attributes, Set attributeNames)
    	throws SSOException, AMException
    {
		// A failure to read the basic attributes is only logged and the remaining steps still run,
		// so the map may end up without dn or uid values.
		try {
			// get basic attributes
			Map basicAttrs = getBasicAttributes(user, attributeNames);
			Log.out.debug("[Identity] getBasicAttributes for "+
						((AMObject)user).getDN());
			attributes.putAll(basicAttrs);
		} catch (Exception e) {
			Log.out.info("[Identity] Failed to get basic user attributes for "+
					((AMObject)user).getDN()+" : "+e.toString());
		}
		// Service attributes and policy decisions are added only in ACL store mode 1, matching the
		// mode in which the constructor loaded their names.
		if ((NMS.getAclStore() == 1)) {
			loadUserAttrsFromIMPresenceService(token, user, attributes, attributeNames);
		}
		
        // roleDNs
    	attributes.put("roleDNs", user.getRoleDNs());
    	
    	// add lower-case copies of the changeable attribute names
        Object[] lcAttrs = _userAttributeNames.toArray();
        // Iterating an array copy lets the loop add to the same set it reads from; for example
        // sunIMAllowFileTransfer adds sunimallowfiletransfer, and later calls re-add names already
        // present.
        for (int i=0;i<lcAttrs.length;i++) {
			String s = (String)lcAttrs[i];
			String lc = s.toLowerCase();
			_userAttributeNames.add(lc);
		}
    	// The static set object itself goes into each user's map, so every user shares one
    	// changableAttrs set.
    	attributes.put("changableAttrs", _userAttributeNames);
	} 

    /*
     * Get sunIM and sunPresence policy and user attributes
     */
    private void
    loadUserAttrsFromIMPresenceService(SSOToken token, AMUser user, 
    				Map attributes, Set attributeNames)
    	throws SSOException, AMException
    {
		// get user service sunIM and sunPresence attributes
		Map userService = null;
		// Values are merged in a fixed order: user service, dynamic service, IM policy decisions,
		// presence policy decisions, then old service values, each later put replacing an earlier
		// one with the same key. Each read failure is only logged and the next step still runs.
		try {
			userService = ((AMObject)user).getAttributes(_userAttributeNames);
		} catch (Exception e) {
			Log.out.info("[Identity] Failed to get user attributes for "+
					((AMObject)user).getDN()+": "+e.toString());
		}

		Map dynamicService = null;
		try {
			dynamicService = ((AMObject)user).getAttributes(_dynamicAttributeNames);
		} catch (Exception e) {
			Log.out.info("[Identity] Failed to get sunIM and sunPresence synamic attributes for "+
					((AMObject)user).getDN()+" = "+e.toString());
		}

		// Service attributes are stored as their full value sets, whereas policy decisions below
		// are stored as a single first value.
		if (userService != null && !userService.isEmpty()) {
			Log.out.debug("[Identity] "+userService.size()+" user attributes");
			Iterator i = userService.keySet().iterator();
			while (i.hasNext()) {
				String attr = (String)i.next();
				Set vals = (Set)userService.get(attr);
				Log.out.debug("[Identity] user: "+attr+" = "+vals);
				attributes.put(attr, vals);
			}
		}

		if (dynamicService != null && !dynamicService.isEmpty()) {
			Log.out.debug("[Identity] "+dynamicService.size()+" dynamic attributes");
			Iterator i = dynamicService.keySet().iterator();
			while (i.hasNext()) {
				String attr = (String)i.next();
				Set vals = (Set)dynamicService.get(attr);
				Log.out.debug("[Identity] dynamic: "+attr+" = "+vals);
				attributes.put(attr, vals);
			}
		}

		Map oldIMService = null;
		// Fetched now but applied at the end, so old values override policy results with the same
		// key.
		if ( _oldIMServiceAttributeNames != null) {
			try {
				oldIMService = ((AMObject)user).getAttributes(_oldIMServiceAttributeNames);
			} catch (Exception e) {
				Log.out.info("[Identity] No OLD "+IM_51_SERVICE+" dynamic attributes for "+
						((AMObject)user).getDN()+" = "+e.toString());
			}
		}

		try {
			// Decisions use the user's own token, not the admin token: every protected resource of
			// the service is listed with conditions ignored, then each is evaluated with an empty
			// environment map; if two resources yield the same action, the last one iterated wins.
			PolicyEvaluator pe = new PolicyEvaluator(IM_SERVICE);
			Map envParams = new HashMap();
			Set prs = pe.getProtectedResourcesIgnoreConditions(token, "---ALL_RESOURCES---");
			if ((prs != null) && (prs.size() >= 1)) {
				Iterator iter = prs.iterator();
		 		while (iter.hasNext()) {
						ProtectedResource pr = (ProtectedResource)iter.next();
						String resourceName = pr.getResourceName();
						Log.out.debug("[Identity] resourceName: "+resourceName);
						PolicyDecision policyDecision = pe.getPolicyDecision(token, resourceName, 
										_imPolicyAttributeNames, envParams);
						Map actionDecisions = policyDecision.getActionDecisions();
						if (actionDecisions != null && !actionDecisions.isEmpty()) {
							Iterator i = actionDecisions.keySet().iterator();
							while (i.hasNext()) {
								ActionDecision val = (ActionDecision)actionDecisions.get(i.next());
								Log.out.debug("[Identity] "+val.getActionName()+" = "+val.getValues());
								attributes.put(val.getActionName(), StringUtility.getFirstAttr(val.getValues()));
							}
						}
				}
			}
		} catch (Exception e) {
			Log.out.info("[Identity] Failed to get "+IM_SERVICE+" policy result for "+
				((AMObject)user).getDN()+" = "+e.toString());
		}

		try {
			// Same evaluation for the presence service, restricted to the presence policy action
			// names; its results are put after the IM ones and replace them on equal keys.
			PolicyEvaluator pe = new PolicyEvaluator(PRESENCE_SERVICE);
			Map envParams = new HashMap();
			Set prs = pe.getProtectedResourcesIgnoreConditions(token, "---ALL_RESOURCES---");
			if ((prs != null) && (prs.size() >= 1)) {
				Iterator iter = prs.iterator();
		 		while (iter.hasNext()) {
						ProtectedResource pr = (ProtectedResource)iter.next();
						String resourceName = pr.getResourceName();
						Log.out.debug("[Identity] resourceName: "+resourceName);
						PolicyDecision policyDecision = pe.getPolicyDecision(token, resourceName, 
										_presencePolicyAttributeNames, envParams);
						Map actionDecisions = policyDecision.getActionDecisions();
						if (actionDecisions != null && !actionDecisions.isEmpty()) {
							Iterator i = actionDecisions.keySet().iterator();
							while (i.hasNext()) {
								ActionDecision val = (ActionDecision)actionDecisions.get(i.next());
								Log.out.debug("[Identity] "+val.getActionName()+" = "+val.getValues());
								attributes.put(val.getActionName(), StringUtility.getFirstAttr(val.getValues()));
							}
						}
				}
			}
		} catch (Exception e) {
			Log.out.info("[Identity] Failed to get "+PRESENCE_SERVICE+" policy result for "+
				((AMObject)user).getDN()+" = "+e.toString());
		}
		
		// Old boolean settings are translated into policy-style values: for example
		// sunimallowfiletransfer, when StringUtility.getBoolean accepts its value as true, sets
		// sunIMAllowFileTransfer to allow, otherwise deny, replacing any IM policy result under
		// that key. Every old attribute is also copied under its own name as a single string.
		if (oldIMService != null && !oldIMService.isEmpty()) {
			Iterator i = oldIMService.keySet().iterator();
			while (i.hasNext()) {
				String attr = (String)i.next();
				String val = StringUtility.getFirstAttr(oldIMService.get(attr));
				
				// map attributes to policy response
				if (attr.equalsIgnoreCase("sunimallowfiletransfer")) {
					if (StringUtility.getBoolean(val)) {
						attributes.put("sunIMAllowFileTransfer", "allow");
					} else {
						attributes.put("sunIMAllowFileTransfer", "deny");
					}
				} else if (attr.equalsIgnoreCase("sunimenablemoderator")) {
					if (StringUtility.getBoolean(val)) {
						attributes.put("sunIMAllowForumModerate", "allow");
					} else {
						attributes.put("sunIMAllowForumModerate", "deny");
					}	
				}
				attributes.put(attr, val);
			}
			return;
		}
	} 
	/**
	 * _getiIMGroup, _getiIMUser and _search scope the inherited lookup to the organization mapped
	 * from the principal's domain, and fail with RealmException whenever getSearchBase does.
	 */
	public iIMGroup
	_getiIMGroup(iIMPrincipal principal, String dn)
		throws RealmException
	{
		String orgDN = getSearchBase(principal);
		return(super._getiIMGroup(orgDN, dn));
	}

	public iIMUser
	_getiIMUser(iIMPrincipal principal, String uid)
		throws RealmException
	{
		String orgDN = getSearchBase(principal);
		return(super._getiIMUser(orgDN, uid));
	}

	public UserSearchReply
	_search(iIMPrincipal principal, String pattern, boolean byid, String filter)
		throws RealmException
	{
		String orgDN = getSearchBase(principal);
		return(super._search(orgDN, pattern, byid, filter));
	}
	
    /**
     * Returns null for a null or empty password without any lookup. Otherwise trySSO goes first
     * with its exceptions ignored; if it yields no user and SSO.getMode() is not -1, the address
     * is split into domain and local part, the user logs in against that domain's organization and
     * an iIMUser is built from the loaded attributes. Any failure in that second path returns
     * null.
     */
    public iIMUser
    _auth(String uid, String possiblePass) throws RealmException
    {
        if ((possiblePass == null) || possiblePass.equals("")) {
            return(null);
        }
        Log.out.debug("[Identity] Authenticating user "+uid);
		iIMUser u = null;
		try {
			u = trySSO(uid, possiblePass);
        } catch(Exception e) {
		}

		// If SSO cannot find the user, then try to find the user in this 
		// domain
		if ((u == null) && (SSO.getMode() != -1)) {
			try {
                String domainName = StringUtility.getDomainFromAddress(uid, 
                                                                NMS.getName());

                // set to login DIT search base
                String orgDN = getSearchBase(domainName);
				// Caching the pair here lets a later getDomainName for this organization DN return
				// the domain without a store lookup.
				_orgToDomainMap.put(orgDN, domainName); // map searchbase to domain name

				Log.out.debug("[Identity] domain="+domainName+" OrgDN="+orgDN);

		        // get local part
		        uid = StringUtility.getLocalPartFromAddress(uid);
                // createUser quotes special characters in the uid it stores, and the login here
                // uses the unquoted local part.
                uid = StringUtility.unquoteSpecialCharacters(uid);

				// authenticate user in this directory 
				SSOToken token = Auth.getSSOToken(orgDN, uid, possiblePass);

				if (token == null) {
					Log.out.info("[Identity] Failed to create SSO token for "+uid);
					return(null);
				}

				// The token's principal name identifies the user for the admin-connection lookup,
				// while the user's own token is kept for the policy evaluation inside
				// loadUserAttributes.
				String userId = token.getPrincipal().getName();
				AMUser user = null;
				try {
					user = getAdminConnection().getUser(userId);
				} catch (SSOException ssoe) {
					_adminConnection = null;
					Log.out.warning("[Identity] admin connection reset: "+
											((L10NMessageImpl)ssoe).getMessage());
					return(null);
				}

				HashMap map = new HashMap();
				// The inherited userAttributeSet selects the basic attributes; the filled map
				// becomes the new user's complete attribute set.
				loadUserAttributes(token, user, map, super.userAttributeSet);  

				u = createUser(map, domainName);
			} catch(Exception e) {
				Log.out.printStackTrace(e);
				return(null);
			}
		}
		return(u);
    }
	
	/**
	 * Resolves the organization for the domain the principal's getServer returns.
	 */
	public String 
	getSearchBase(iIMPrincipal u) 
				throws RealmException
	{
		String domainName = u.getServer();
		return(getSearchBase(domainName));
	}

	/**
	 * Asks the store for the organization DN of domainName. On AMException a domain other than the
	 * server's own name raises RealmException, while the server's own domain falls back to the
	 * inherited root DN with a warning. An SSOException drops the admin connection and also
	 * becomes a RealmException.
	 */
	public String 
	getSearchBase(String domainName) 
				throws RealmException
	{
		String searchBase = null;
		try {
			searchBase = getAdminConnection().getOrganizationDN(domainName, null);
		} catch(AMException ame) {
			Log.out.printStackTrace(ame);
			if (!domainName.equalsIgnoreCase(NMS.getName())) {
				String errMsg = "The domain "+domainName+" is not associated with any organization or is assigned to more than one organization. Please make sure this domain matches one and only one organization's preferred domain.";
				Log.out.warning("[Identity] "+errMsg);			
				System.out.println("\nWARNING *** "+errMsg);
				throw new RealmException(ame.toString());
			} else {
				// use root suffix when there is no domain
				String errMsg = "The domain "+domainName+" is not associated with any organization or is assigned to more than one organization. This will cause security issues in multi-domain deployments.  Please make sure that the value of iim_server.domainname in the IM Server configuration file this domain matches one and only one organization's preferred domain.";
				Log.out.warning("[Identity] "+errMsg);			
				System.out.println("\nWARNING *** "+errMsg);
				searchBase = super.root;  // use root (see note above);
			}
		} catch(SSOException ssoe) {
			_adminConnection = null;
			Log.out.printStackTrace(ssoe);
			throw new RealmException(ssoe.toString());
		}
		Log.out.debug("[Identity] getSearchBase("+domainName+")="+searchBase);
		return(searchBase);
	}

    /**
     * Reverse of getSearchBase: a cached entry is returned first; otherwise the organization's
     * userDomainAttr value is lowercased and cached, so Example.COM becomes example.com. An
     * organization without a value gets the server's own name, which is not cached and is looked
     * up again on the next call.
     */
    public String 
    getDomainName(String searchBase)
                throws RealmException
    {
		String domainName = (String)_orgToDomainMap.get(searchBase);//check cached domain first
		if (domainName != null) {
			Log.out.debug("[Identity] _orgToDomainMap("+searchBase+")="+domainName);
			return(domainName);
		}
        try {
			AMOrganization amOrg = getAdminConnection().getOrganization(searchBase);
            domainName = ((AMObject)amOrg).getStringAttribute(userDomainAttr);
            if (domainName != null && !domainName.equals("")) {
                domainName = domainName.toLowerCase(); // may be stored as mixed case
				_orgToDomainMap.put(searchBase, domainName);
            } else {
				domainName = NMS.getName(); // use this IM server domain name
				String errMsg = "The organization "+searchBase+" is not associated with any domain name. This will cause security issues in multi-domain deployments. Please set a domain name for this organization, using the Identity Server Administration Console.";
				System.out.println("\nWARNING *** "+errMsg);
				Log.out.warning("[Identity] "+errMsg);			

            }
		} catch(SSOException ssoe) {
			_adminConnection = null;
			Log.out.printStackTrace(ssoe);
			throw new RealmException(ssoe.toString());
		} catch(AMException ame) {
			Log.out.printStackTrace(ame);
			throw new RealmException(ame.toString());
		}
		Log.out.debug("[Identity] getDomainName("+searchBase+")="+domainName);
		return(domainName);
    }
	
}
