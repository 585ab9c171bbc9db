// Stand-in for the messaging server's LDAP realm: users and groups read from the LDAP directory at iim_ldap.host
// (through the JDK's JNDI LDAP provider), bound as iim_ldap.binddn / iim_ldap.bindpassword, under a search base
// (an organisation DN). Also the server's sign-on hook: trySSO asks the provider class named by
// iim_server.sso.provider (a com.sun.im.provider.SSOProvider) to verify a password that is a sign-on token.
package com.meltatra.im.server;

import com.meltatra.im.net.UserSearchReply;
import com.meltatra.im.net.iIMGroup;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMUser;
import com.meltatra.im.util.HostPort;
import com.meltatra.im.util.StringUtility;
import com.sun.im.provider.SSOProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class LDAPRealm extends Realm {
    protected String ldapUserName;
    protected String ldapPassword;
    /** The root suffix of the directory (iim_ldap.searchbase). */
    protected String root;
    protected String userUIDAttr;
    protected String userDisplayAttr;
    protected String userMailAttr;
    /** The attributes loaded for a user: uid, display name, mail and those listed in iim_ldap.userattributes. */
    protected Set userAttributeSet = new HashSet();

    private static SSOProvider ssoProvider;

    public LDAPRealm() throws RealmException, IOException {
        ServerConfig sc = ServerConfig.getServerConfig();
        ldapUserName = sc.getSetting("iim_ldap.binddn", "");
        ldapPassword = sc.getSetting("iim_ldap.bindpassword", "");
        root = removeSpaces(sc.getSetting("iim_ldap.searchbase", ""));
        userUIDAttr = sc.getSetting("iim_ldap.userattr.uid", "uid");
        userDisplayAttr = sc.getSetting("iim_ldap.userattr.displayname", "cn");
        userMailAttr = sc.getSetting("iim_ldap.userattr.mail", "mail");
        userAttributeSet.add(userUIDAttr);
        userAttributeSet.add(userDisplayAttr);
        userAttributeSet.add(userMailAttr);
        String[] more = sc.getSetting("iim_ldap.userattributes", "").split(",");
        for (int i = 0; i < more.length; i++) {
            if (more[i].trim().length() > 0) {
                userAttributeSet.add(more[i].trim());
            }
        }
    }

    /** The DN without blanks around its ',' and '='. */
    protected String removeSpaces(String dn) {
        return dn == null ? null : dn.replaceAll("\\s*([,=])\\s*", "$1").trim();
    }

    /** The user that the sign-on provider finds for a password that is a sign-on token; null when none does. */
    protected iIMUser trySSO(String uid, String token) throws Exception {
        SSOProvider p = getSSOProvider();
        if (p == null) {
            return null;
        }
        Map attrs = new HashMap();
        if (!p.verify(uid, token, attrs, userAttributeSet)) {
            return null;
        }
        String dn = StringUtility.getFirstAttr(attrs.get("dn"));
        iIMUser u = new iIMUser(StringUtility.getLocalPartFromAddress(uid),
                StringUtility.getDomainFromAddress(uid, NMS.getName()),
                StringUtility.getFirstAttr(attrs.get(userDisplayAttr)),
                StringUtility.getFirstAttr(attrs.get(userMailAttr)));
        u.setDistinguishedName(dn);
        u.setAllAttributes(attrs);
        return u;
    }

    private static synchronized SSOProvider getSSOProvider() throws Exception {
        String cls = ServerConfig.getServerConfig().getSetting("iim_server.sso.provider", "");
        if (ssoProvider == null && cls.length() > 0) {
            SSOProvider p = (SSOProvider) Class.forName(cls).newInstance();
            p.open();
            ssoProvider = p;
        }
        return ssoProvider;
    }

    private DirContext connect() throws RealmException {
        HostPort hp = new HostPort(ServerConfig.getServerConfig().getSetting("iim_ldap.host", "localhost"), 389);
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, "ldap://" + hp.getHostName() + ":" + hp.getPort());
        if (ldapUserName.length() > 0) {
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, ldapUserName);
            env.put(Context.SECURITY_CREDENTIALS, ldapPassword);
        }
        try {
            return new InitialDirContext(env);
        } catch (NamingException e) {
            throw new RealmException("Cannot reach the directory: " + e);
        }
    }

    /** The entries under base that match the filter (with arguments {0}, {1}...), as "dn" plus attribute sets. */
    private List search(String base, String filter, Object[] args) throws RealmException {
        DirContext ctx = connect();
        try {
            SearchControls sc = new SearchControls();
            sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
            List found = new ArrayList();
            NamingEnumeration e = ctx.search(base, filter, args, sc);
            while (e.hasMore()) {
                SearchResult r = (SearchResult) e.next();
                Map m = attributes(r.getAttributes());
                m.put("dn", r.getNameInNamespace());
                found.add(m);
            }
            return found;
        } catch (NamingException e) {
            throw new RealmException("Search under " + base + " failed: " + e);
        } finally {
            try {
                ctx.close();
            } catch (NamingException e) {
            }
        }
    }

    private static Map attributes(Attributes attrs) throws NamingException {
        Map m = new HashMap();
        for (NamingEnumeration i = attrs.getAll(); i.hasMore(); ) {
            Attribute a = (Attribute) i.next();
            Set values = new HashSet();
            for (NamingEnumeration v = a.getAll(); v.hasMore(); ) {
                values.add(String.valueOf(v.next()));
            }
            m.put(a.getID(), values);
        }
        return m;
    }

    private iIMUser toUser(Map attrs, String domain) {
        iIMUser u = new iIMUser(StringUtility.getFirstAttr(attrs.get(userUIDAttr)), domain,
                StringUtility.getFirstAttr(attrs.get(userDisplayAttr)),
                StringUtility.getFirstAttr(attrs.get(userMailAttr)));
        u.setDistinguishedName(StringUtility.getFirstAttr(attrs.get("dn")));
        u.setAllAttributes(attrs);
        return u;
    }

    private iIMGroup toGroup(Map attrs, String domain) {
        String cn = StringUtility.getFirstAttr(attrs.get("cn"));
        iIMGroup g = new iIMGroup(cn, domain, cn);
        g.setDistinguishedName(StringUtility.getFirstAttr(attrs.get("dn")));
        g.setAllAttributes(attrs);
        return g;
    }

    /** The user uid (name or name@domain) under the organisation; null when unknown. */
    public iIMUser _getiIMUser(String orgDN, String uid) throws RealmException {
        List l = search(orgDN, "(" + userUIDAttr + "={0})",
                new Object[] {StringUtility.getLocalPartFromAddress(uid)});
        return l.size() == 1 ? toUser((Map) l.get(0), getDomainName(orgDN)) : null;
    }

    /** The group with this DN under the organisation; null when unknown. */
    public iIMGroup _getiIMGroup(String orgDN, String dn) throws RealmException {
        if (!removeSpaces(dn).toLowerCase().endsWith(removeSpaces(orgDN).toLowerCase())) {
            return null;
        }
        DirContext ctx = connect();
        try {
            Map m = attributes(ctx.getAttributes(dn));
            m.put("dn", dn);
            return toGroup(m, getDomainName(orgDN));
        } catch (NamingException e) {
            return null;
        } finally {
            try {
                ctx.close();
            } catch (NamingException e) {
            }
        }
    }

    /**
     * Users (by uid when byid, else by display name) matching the pattern ('*' wildcards) under the organisation,
     * and groups by name when not byid; filter, when given, narrows the search further.
     */
    public UserSearchReply _search(String orgDN, String pattern, boolean byid, String filter) throws RealmException {
        String domain = getDomainName(orgDN);
        String attr = byid ? userUIDAttr : userDisplayAttr;
        String match = "(" + attr + "=" + pattern.replaceAll("[\\\\()]", "") + ")";
        String extra = filter == null || filter.trim().length() == 0 ? "" : filter.trim();
        List found = new ArrayList();
        List users = search(orgDN, "(&(objectClass=person)" + match + extra + ")", null);
        for (int i = 0; i < users.size(); i++) {
            found.add(toUser((Map) users.get(i), domain));
        }
        if (!byid) {
            List groups = search(orgDN, "(&(objectClass=groupOfUniqueNames)(cn=" + pattern.replaceAll("[\\\\()]", "")
                    + ")" + extra + ")", null);
            for (int i = 0; i < groups.size(); i++) {
                found.add(toGroup((Map) groups.get(i), domain));
            }
        }
        return new UserSearchReply((iIMPrincipal[]) found.toArray(new iIMPrincipal[found.size()]), 0);
    }

    public NMSGroup _getNMSGroup(iIMPrincipal principal, iIMGroup group) throws RealmException {
        return group == null ? null : new NMSGroup();
    }
}
