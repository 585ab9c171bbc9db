package com.meltatra.im.server;

import com.meltatra.am.sdk.AMObject;
import com.meltatra.am.sdk.AMStoreConnection;
import com.meltatra.am.sdk.AMUser;
import com.meltatra.im.util.StringUtility;
import com.meltatra.sso.SSOToken;
import com.meltatra.sso.SSOTokenEvent;
import com.meltatra.sso.SSOTokenID;
import com.meltatra.sso.SSOTokenListener;
import com.meltatra.sso.SSOTokenManager;
import com.sun.im.provider.SSOProvider;

import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public class DSAMESSOProvider implements SSOProvider, SSOTokenListener {

	Hashtable uid2token = new Hashtable();

	Hashtable token2uid = new Hashtable();

	Realm realm = null;

	boolean usePolicy = false;

	public DSAMESSOProvider() {
		realm = NMS.getRealm();
		if (realm instanceof IdentityRealm) {
			usePolicy = true;
		}
	}

	/**
	 * returns true if authentication was successful
	 */
	public boolean verify(String uid, String token, Map attributes,
			Set attributeNames) {

		Log.out.info("Authenticating using Identity Server SSO");

		String userId = "";
		try {

			SSOTokenManager manager = SSOTokenManager.getInstance();
			SSOToken ssoToken = manager.createSSOToken(token);

			SSOTokenID ssoTokenId = ssoToken.getTokenID();
			if (!manager.isValidToken(ssoToken)) {
				Log.out.info("[IS-SSO] SSO Validation failed");
				return false;
			}

			// Registering the listener before caching means every cached token will report its
			// expiry.
			ssoToken.addSSOTokenListener(this);

			String localname = StringUtility.getLocalPartFromAddress(uid);

			AMStoreConnection connection = new AMStoreConnection(ssoToken);

			userId = ssoToken.getPrincipal().getName();

			AMUser user = connection.getUser(userId);

			// Get the uid in IS LDAP
			Set uidAttr = ((AMObject) user).getAttribute("uid");

			// Falls back to the principal name when the directory entry has no uid attribute.
			String _uid = userId; // In case uid not specify in IS
			if (uidAttr != null && !uidAttr.isEmpty()) {
				_uid = (String) uidAttr.iterator().next();
			}

			// Check that uid matched that in IS LDAP
			if (!_uid.equals(localname)) {
				Log.out.info("[IS-SSO] uid mismatch: ");
				return false;
			}

			// Find out which domain (organization) user belongs to
			String domain = NMS.getName();
			// Only an IdentityRealm maps the user's organization to a domain; otherwise everyone
			// gets the server's own name.
			if (usePolicy) {
				domain = realm.getDomainName(((AMObject) user)
						.getOrganizationDN());
			}

			String fquid = localname + "@" + domain;

			// Cache sso token for renewal
			token2uid.put(ssoTokenId.toString(), fquid);
			uid2token.put(fquid, ssoToken);

			Log.out.debug("[IS-SSO] Session Created: " + fquid);

			// Load Attributes considering the administrative boundary policy

			if (usePolicy) {
				((IdentityRealm) realm).loadUserAttributes(ssoToken,
						user, attributes, attributeNames);
			} else {
				attributes.putAll(((AMObject) user).getAttributes(attributeNames));
				attributes.put("dn", ((AMObject) user).getDN());
			}

			return true;

		} catch (Exception ee) {
			Log.out.printStackTrace(ee);
			return false;
		}
	}

	/**
	 * Called to notify a listener about session changes in DSAME
	 * 
	 * @param event -
	 *            SSOTokenEvent which contains information about the change in
	 *            token details
	 */
	public void ssoTokenChanged(SSOTokenEvent event) {
		try {
			SSOToken token = event.getToken();
			SSOTokenID tokenId = token.getTokenID();
			String uid = (String) token2uid.get(tokenId.toString());
			if (uid != null) {
				// remove from the cache
				SSOToken cached = (SSOToken) uid2token.get(uid);
				if (cached != null
						&& tokenId.toString().equals(cached.getTokenID().toString())) {
					uid2token.remove(uid);
				}
				token2uid.remove(tokenId.toString());
			}
			Log.out.info("[IS-SSO] Session Expired: " + uid + " reason="
					+ event.getType());
		} catch (Exception ee) {
			Log.out.printStackTrace(ee);
		}
	}

	/**
	 * refresh the SSO Token
	 * 
	 * @param uid
	 *            -fully qualified user id
	 */
	public boolean refresh(String uid) {
		SSOToken token = (SSOToken) uid2token.get(uid);
		if (token != null) {
			try {

				SSOTokenManager manager = SSOTokenManager.getInstance();
				if (!manager.isValidToken(token)) {
					Log.out.debug("[IS-SSO] Token Invalid: " + uid);
					return false;
				}

				// refresh token when token is half way between idle-time
				// (idle time in seconds, max idle time in minutes)
				long idleTime = token.getIdleTime();
				long maxIdleTime = token.getMaxIdleTime();
				// Idle time is in seconds and max idle in minutes, hence the factor 60. With a
				// 30-minute limit the session is refreshed once idle time passes 900 seconds.
				if (idleTime * 2 > maxIdleTime * 60) {
					manager.refreshSession(token);
					Log.out.debug("[IS-SSO] Session Refreshed: " + uid);
					return true;
				}

				// A valid token under the threshold still counts as success without a refresh.
				return true;
			} catch (Exception ee) {
				Log.out.printStackTrace(ee);
				return false;
			}
		}

		Log.out.debug("[IS-SSO] Session token not found: " + uid);
		return false;
	}

	/**
	 * open sso provider
	 * @exception Exception
	 */
	public void open() throws Exception {
	}

	public void close() {
	}
}
