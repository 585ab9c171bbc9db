/*
 * Stores each user's settings (a properties block, the presence access list and three rosters) as
 * attributes of the user's LDAP entry. Reads pair each stored attribute with a dynamic
 * counterpart: properties and rosters merge the two, while for the access list
 * IMPolicy.canManagePresenceACL decides whether the dynamic values count at all. Every save in
 * this class ends in saveUserAttributes, which updates the in-memory user and then sends REPLACE
 * modifications over a new admin-bound connection. Only the stored attributes are written here;
 * the dynamic ones are only read.
 */
package com.meltatra.im.server;

import com.meltatra.im.net.BooleanAccessControlList;
import com.meltatra.im.net.iIMGroup;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMUser;
import com.meltatra.im.util.HostPort;
import com.meltatra.im.util.StringUtility;
import com.sun.im.identity.util.Auth;
import com.sun.im.xmpp.RosterDocument;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPModification;
import netscape.ldap.LDAPModificationSet;

import org.xml.sax.SAXException;

/*
 * UserSettings which stores them in LDAP.
 */

public class LDAPUserSettings extends UserSettings {
	static final String PROPERTIES_ATTRIBUTE = "sunimuserproperties";
	public static final String DYNAMIC_PROPERTIES_ATTRIBUTE = "sunimproperties";
	static final String DEFAULTACL_ATTRIBUTE = "sunpresenceentitydefaultaccess";
	static final String ALLOWACL_ATTRIBUTE = "sunpresenceentityaccesspermitted";
	static final String DENYACL_ATTRIBUTE = "sunpresenceentityaccessdenied";
	static final String DYNAMIC_DEFAULTACL_ATTRIBUTE = "sunpresencedefaultaccess";
	static final String DYNAMIC_ALLOWACL_ATTRIBUTE = "sunpresenceaccesspermitted";
	static final String DYNAMIC_DENYACL_ATTRIBUTE = "sunpresenceaccessdenied";
	static final String ROSTER_ATTRIBUTE = "sunimuserroster";
	static final String CONFERENCE_ROSTER_ATTRIBUTE = "sunimuserconferenceroster";
	static final String NEWS_ROSTER_ATTRIBUTE = "sunimusernewsroster";
    static final String DYNAMIC_ROSTER_ATTRIBUTE = "sunimroster";
    static final String DYNAMIC_CONFERENCE_ROSTER_ATTRIBUTE = "sunimconferenceroster";
    static final String DYNAMIC_NEWS_ROSTER_ATTRIBUTE = "sunimnewsroster";
	/**
	 * Prefix marking a group entry in the stored access lists: savePresenceACL adds it to each
	 * group uid and getPresenceACL strips it off again.
	 */
	static final String GROUP_MARKER = "g:";

	/**
	 * Reads from the realm's copy of the user, not from u. Returns null rather than throwing when
	 * the lookup or parsing fails, so callers must handle null. With neither attribute set it
	 * returns an empty Properties.
	 */
	protected Properties getUserProperties(iIMUser u) {
		try {
			iIMUser user = NMS.getRealm().getUser(u.getUID()).getiIMUser();
			return getMergedProperties(
				user.getSingleStringValue(PROPERTIES_ATTRIBUTE),
				user.getSingleStringValue(DYNAMIC_PROPERTIES_ATTRIBUTE));
		} catch (Exception e) {
			Log.out.printStackTrace(e);
			Log.out.error("[LDAPUserSettings] Failed to load properties for " + u.getUID() + " - " + e.toString());
			return null;
		}
	}

	private Properties getProperties(String val) throws Exception {
		Properties p = new Properties();
		p.load(new ByteArrayInputStream(val.getBytes()));
		return p;
	}

	/**
	 * Dynamic keys win, because putAll overwrites stored values. Example: val "a=1\nb=2" and dval
	 * "b=3" give a=1, b=3.
	 */
	private Properties getMergedProperties(String val, String dval) throws Exception {
		if (val == null) {
			if (dval != null) {
				return getProperties(dval);
			}
			else {
				return new Properties();
			}
		}

		Properties p = getProperties(val);

		if (dval == null) {
			return p;
		}

		Properties dp = getProperties(dval);
		p.putAll(dp);

		return p;
	}

	protected void saveUserProperties(Properties newProps, iIMUser u, boolean merge) throws Exception {
		Properties p = newProps;
		if (merge)
		{
			// The current merged view (stored plus dynamic) is read first and combined with
			// newProps by the inherited mergeProperties.
			p = mergeProperties(getUserProperties(u), newProps);
		}

		Log.out.debug("[LDAPUserSettings] saveUserProperties");
		Map m = new HashMap();
		Set v = new HashSet();

		ByteArrayOutputStream t = new ByteArrayOutputStream();
		// Serialises every property into one string value, headed by a comment line holding the
		// display name.
		p.store(t, u.getDisplayName());
		String sp = t.toString();

		v.add(sp);
		m.put(PROPERTIES_ATTRIBUTE, v);

		saveUserAttributes(m, u);
		u.setAttribute(PROPERTIES_ATTRIBUTE, v);

		// Also update the realm's copy, since getUserProperties reads from there rather than from
		// u.
		iIMUser user = NMS.getRealm().getUser(u.getUID()).getiIMUser();
		user.setAttribute(PROPERTIES_ATTRIBUTE, v);
	}

	/**
	 * Keys of m are attribute names; each value is a Set of strings or a single String. An
	 * optional "changableAttrs" Set limits which attributes reach LDAP, and an optional "dn" entry
	 * overrides the DN read from the user.
	 */
	protected void saveUserAttributes(Map m, iIMUser u) throws LDAPException {
		Set _changableAttrs = (Set)m.get("changableAttrs");
		String userDN = (String)m.get("dn");
		if (userDN == null || userDN.equals("") ) {
			String entryDN = u.getSingleStringValue("dn");
			userDN = entryDN;
		}

		Log.out.debug("[LDAPUserSettings] for " + u.getUID() + " aka " + userDN);

		LDAPModificationSet mods = new LDAPModificationSet();

		Iterator i = m.keySet().iterator();
		while (i.hasNext()) {
			String attr = (String)i.next();
			Object o = m.get(attr);

			// update in memory
			u.setAttribute(attr, o);

			// we should only care abt changables
			if (_changableAttrs != null && !_changableAttrs.contains(attr) )
			{
				// Attributes outside the changeable set are updated in memory only and never sent
				// to LDAP.
				continue;
			}

			LDAPAttribute changeAttr = new LDAPAttribute(attr);
			if (o instanceof Set) {
				Set vals = (Set)o;
				if (vals != null && vals.size() > 0) {
					Iterator j = vals.iterator();
					while (j.hasNext()) {
						String val = (String)j.next();
						changeAttr.addValue(val);
					}
				} // passing an empty vales wipes out everything
			}
			else if (o instanceof String) {
				String val = (String)o;
				changeAttr.addValue(val);
			}

			// REPLACE overwrites every existing value of the attribute. A value that is neither a
			// Set nor a String adds no values, so it clears the attribute just as an empty Set
			// does.
			mods.add(LDAPModification.REPLACE, changeAttr);
		}

		// Each save opens its own connection and closes it afterwards; errors on disconnect are
		// ignored.
		LDAPConnection ld = getLDAPConnection();
		ld.modify(userDN, mods);
		if (ld != null && ld.isConnected()) {
			try {
				ld.disconnect();
			}
			catch (LDAPException e) {
			}
		}
	}

	/**
	 * Binds with protocol version 3 as the admin DN. The host comes from the iim_ldap.host
	 * setting, and 389 is passed to HostPort as the default port.
	 */
	private LDAPConnection getLDAPConnection() throws LDAPException {
		ServerConfig sc = ServerConfig.getServerConfig();
		String ldapServer = sc.getSetting("iim_ldap.host", "");
		HostPort hp = new HostPort(ldapServer, 389);
		LDAPConnection ld = null;
		ld = new LDAPConnection();
		ld.connect(
			3,
			hp.getHostName(),
			hp.getPort(),
			Auth.getAdminDN(),
			Auth.getAdminPassword());
		return ld;
	}

	/**
	 * A true or blank default means everyone is allowed except the deny list; false means only the
	 * allow list is admitted. If the realm lookup throws, the passed user is used instead.
	 */
	protected BooleanAccessControlList getPresenceACL(iIMUser u) throws IOException {
		BooleanAccessControlList l = new BooleanAccessControlList();

		iIMUser user = null;
		try {
			user = NMS.getRealm().getUser(u.getUID()).getiIMUser();
		}
		catch (Exception e) {
			user = u;
		}
		boolean canManage = IMPolicy.canManagePresenceACL(user);
		Log.out.debug("getPresenceACL - canManagePresenceACL : " + canManage);

		String val = getMergedAccess(
			user.getSingleStringValue(DEFAULTACL_ATTRIBUTE),
			user.getSingleStringValue(DYNAMIC_DEFAULTACL_ATTRIBUTE),
			canManage);

		Set principals;
		// Example: a default of "false" fails this test, so the allow lists are read instead of
		// the deny lists.
		if (val == null || val.equals("") || StringUtility.getBoolean(val)) {
			Log.out.debug("getPresenceACL for " + u.getUID() + " : default is true");
			l.setDefault(true);

			principals = getMergedAccessList(
				user.getValueSet(DENYACL_ATTRIBUTE),
				user.getValueSet(DYNAMIC_DENYACL_ATTRIBUTE),
				canManage);

			Log.out.debug("getPresenceACL for " + u.getUID() + " : principals - " + principals);
		}
		else {
			Log.out.debug("getPresenceACL for " + u.getUID() + " : default is false");
			l.setDefault(false);

			principals = getMergedAccessList(
				user.getValueSet(ALLOWACL_ATTRIBUTE),
				user.getValueSet(DYNAMIC_ALLOWACL_ATTRIBUTE),
				canManage);
			Log.out.debug("getPresenceACL: principals - " + principals);
		}

		if (principals != null && principals.size() > 0) {
			Iterator i = principals.iterator();
			while (i.hasNext()) {
				try {
					String uid = (String)i.next();

					iIMPrincipal p;
					// Example: "g:sales" becomes group "sales". Other non-empty entries become
					// users split into local part and domain, with NMS.getName() as the fallback
					// domain. Empty strings are skipped.
					if (uid.startsWith(GROUP_MARKER)) {
						p = new iIMGroup(uid.substring(GROUP_MARKER.length()), null, null);
						l.add(p);
					}
					else if (uid.length() > 0) {
						p =
							new iIMUser(
								StringUtility.getLocalPartFromAddress(uid),
								StringUtility.getDomainFromAddress(uid, NMS.getName()),
								StringUtility.getLocalPartFromAddress(uid));
						l.add(p);
					}
				}
				catch (Exception e) {
					// A bad entry is logged and skipped; the remaining principals are still added.
					Log.out.error("[getPresenceACL] failed: " + e.getMessage());
				}
			}
		}
		return l;
	}

	/**
	 * A non-empty dynamic default overrides the stored one only when the user cannot manage their
	 * own list.
	 */
	private String getMergedAccess(String val, String dval, boolean canManage) {
		Log.out.debug("getMergedAccess " + val + " / " + dval);
		if (dval != null && !dval.equals("") && !canManage) {
			return dval;
		}
		return val;
	}

	/**
	 * Users who can manage their list get only the stored set; everyone else gets the union. The
	 * dynamic values are added into val itself rather than into a copy.
	 */
	private Set getMergedAccessList(Set val, Set dval, boolean canManage) {
		Log.out.debug("getMergedAccessList " + val + " / " + dval);
		if (canManage) {
			return val;
		}
		if (val == null) {
			return dval;
		}
		if (dval != null) {
			val.addAll(dval);
		}

		return val;
	}

	/**
	 * Writes only the stored default and one stored list; the other list is left as it is in LDAP.
	 */
	protected void savePresenceACL(iIMUser user, BooleanAccessControlList l) throws Exception {
		Map m = new HashMap();
		boolean defaultAccess = l.getDefault();
		Set u = new HashSet();
		u.add(defaultAccess ? "true" : "false");
		user.setAttribute(DEFAULTACL_ATTRIBUTE, u);
		m.put(DEFAULTACL_ATTRIBUTE, u); // for changable attrs

		Set v = new HashSet();
		for (Enumeration enumeration = l.entries(); enumeration.hasMoreElements();) {
			iIMPrincipal p = (iIMPrincipal)enumeration.nextElement();
			if (p instanceof iIMGroup) {
				v.add(GROUP_MARKER + p.getUID());
			}
			else {
				v.add(p.getUID());
			}
		}

		// A default of allow writes the deny list; a default of deny writes the allow list. Either
		// list is written even when it is empty.
		if (defaultAccess) {
			m.put(DENYACL_ATTRIBUTE, v); // for changable attrs
			user.setAttribute(DENYACL_ATTRIBUTE, v);
		}
		else {
			m.put(ALLOWACL_ATTRIBUTE, v); // for changable attrs
			user.setAttribute(ALLOWACL_ATTRIBUTE, v);
		}

		saveUserAttributes(m, user);
	}

	/**
	 * A value that fails to parse is replaced by an empty roster in memory only; the bad value
	 * stays in LDAP until a later save replaces the attribute.
	 */
	private RosterDocument getRoster(String xml) throws Exception {
		try {
			return new RosterDocument(xml);
		}
		catch (SAXException spe) {
			// corrupted value: start over with an empty roster
			Log.out.printStackTrace(spe);
			Log.out.error("Removing corrupted roster value: " + xml);
			return new RosterDocument();
		}
	}

	/**
	 * Same null handling as getMergedProperties: with only one value present that one is parsed,
	 * and with neither an empty roster is returned. The dynamic roster is merged into the stored
	 * one.
	 */
	private RosterDocument getMergedRoster(String val, String dval) throws Exception {
		Log.out.debug("getMergedRoster " + val + " / " + dval);
		if (val == null) {
			if (dval != null) {
				return getRoster(dval);
			}
			else {
				return new RosterDocument();
			}
		}

		RosterDocument roster = getRoster(val);

		if (dval == null) {
			return roster;
		}

		RosterDocument droster = getRoster(dval);
		roster.merge(droster);

		return roster;
	}

	protected RosterDocument getRoster(iIMUser user) throws Exception {
		return getMergedRoster(
			user.getSingleStringValue(ROSTER_ATTRIBUTE),
			user.getSingleStringValue(DYNAMIC_ROSTER_ATTRIBUTE));
	}

	/**
	 * Passing a String makes a single-valued REPLACE of the stored roster attribute.
	 */
	protected void saveRoster(iIMUser user, RosterDocument roster) throws Exception {
		Map m = new HashMap();
		m.put(ROSTER_ATTRIBUTE, roster.toString());
		saveUserAttributes(m, user);
	}

	protected RosterDocument getConferenceRoster(iIMUser user) throws Exception {
		return getMergedRoster(
			user.getSingleStringValue(CONFERENCE_ROSTER_ATTRIBUTE),
			user.getSingleStringValue(DYNAMIC_CONFERENCE_ROSTER_ATTRIBUTE));
	}

	protected void saveConferenceRoster(iIMUser user, RosterDocument roster)
		throws Exception {
		Map m = new HashMap();
		m.put(CONFERENCE_ROSTER_ATTRIBUTE, roster.toString());
		saveUserAttributes(m, user);
	}

	protected RosterDocument getNewsRoster(iIMUser user) throws Exception {
		return getMergedRoster(
			user.getSingleStringValue(NEWS_ROSTER_ATTRIBUTE),
			user.getSingleStringValue(DYNAMIC_NEWS_ROSTER_ATTRIBUTE));
	}

	protected void saveNewsRoster(iIMUser user, RosterDocument roster) throws Exception {
		Map m = new HashMap();
		m.put(NEWS_ROSTER_ATTRIBUTE, roster.toString());
		saveUserAttributes(m, user);
	}
}
