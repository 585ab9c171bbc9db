package unnamed;

import com.meltatra.im.net.Destination;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMQueue;
import com.meltatra.im.net.iIMUser;
import com.meltatra.im.util.SafeResourceBundle;
import com.meltatra.im.util.StringUtility;
import com.sun.im.service.CollaborationException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 *  Class defining Client Policy data and functions
 *
 */
public final class ClientPolicy extends ImManager {
    /**
     * Bundle for this manager's localized strings; the base name is a resource lookup key and must
     * not be translated.
     */
    static SafeResourceBundle resources = new SafeResourceBundle("com.meltatra.im.client.manager.manager"); // NOT LOCALIZABLE
    // PRIVATE STATIC VARIABLES
    private static Hashtable queuesByName = new Hashtable(2);
    /**
     * Maps a logical policy name such as "allow_chat.bool" to the attribute name read from the
     * current user. Stays empty until putPolicyAttributes fills it, and while empty every policy
     * read fails.
     */
    private static Hashtable policyAttributeNames = new Hashtable();
    static {
        // Runs once at class load. If config is not set yet, the queue cache stays empty until
        // refreshQueues is called explicitly.
        if ( config != null ) {
            refreshQueues();
        }
    }

    /**
     *  put policy attributes
     */
    public final static void putPolicyAttributes(String[][] a)
    {
        // Each row is {policy name, attribute name}; only indexes 0 and 1 are read. A later row
        // with the same policy name replaces the earlier one.
        for ( int i = 0; i < a.length; i++ ) {
            policyAttributeNames.put(a[i][0], a[i][1]);
        }

    }
    /**
     * Read a POLICY option into the attribute and return whether it could be read.
     */
    static final boolean readPolicyFlag(PolicyAttribute attr) {
        // Returns false when the policy is unmapped, the attribute is absent or the value does not
        // parse as a boolean. In each of those cases the attribute is still set to false.
        boolean success = false;
        boolean value = false;
        // Needs config and config.me to be non-null once a mapping is found.
        String attribute = (String) policyAttributeNames.get(attr.getName());
        if ( attribute != null ) {
            String attrval = ((iIMPrincipal) (config.me)).getAttribute(attribute);
            if ( attrval != null ) {
                try {
                    debugLog(attribute + "=" + attrval);
                    value = StringUtility.getBoolean(attrval);
                    success = true;
                } catch (Exception notboolean) {
                    // not successful
                }

            } else {
                debugLog("config.me.getAttribute(" + attribute + ") returned null");
            }

        } else {
            debugLog("policyAttributes.get(" + attr.getName() + ") returned null");
        }
        // Runs on every path, so a failed read leaves attr holding false. Callers must check the
        // return value before copying it.
        attr.setValue(value);
        return success;
    }

    // PROTECTED STATIC FUNCTIONS
    /**
     *  load policy info
     */
    protected final static void loadPolicies() {
        // A single holder is reused for every flag. Each readPolicyFlag call overwrites both its
        // name and its value.
        PolicyAttribute attr = new PolicyAttribute(); // utility object for
                                                      // reading policy options
        // translate client policies
        attr.setName("allow_alert_only.bool"); // ONLY SERVER ALERTS ALLOWED?
        // A flag changes only on a successful read; otherwise the ImManager field keeps its
        // previous value.
        if ( readPolicyFlag(attr) ) {
            ALLOW_ALERT_ONLY = attr.getValue();
        }

        attr.setName("allow_file_transfer.bool"); // SHALL WE ALLOW FILE
                                                  // ATTACHMENTS?
        if ( readPolicyFlag(attr) ) {
            ALLOW_FILE_TRANSFER = attr.getValue();
        }

        attr.setName("enable_moderator.bool"); // Moderator-capability wanted?
        if ( readPolicyFlag(attr) ) {
            ENABLE_MODERATOR = attr.getValue();
        }

        attr.setName("allow_presence_publish.bool"); // DO WE ALLOW PUBLISH
                                                     // PRESENCE?
        if ( readPolicyFlag(attr) ) {
            ALLOW_PRESENCE_PUBLISH = attr.getValue(); // ALLOW PUBLISH PRESENCE?
        }

        debugLog("ALLOW_PRESENCE_PUBLISH: " + ALLOW_PRESENCE_PUBLISH);

        // go get very basic presence access
        attr.setName("allow_presence_access.bool");
        if ( readPolicyFlag(attr) ) {
            ALLOW_PRESENCE_ACCESS = attr.getValue(); // ALLOW PRESENCE ACCESS?
        }

        debugLog("ALLOW_PRESENCE_ACCESS: " + ALLOW_PRESENCE_ACCESS);

        attr.setName("allow_settings_changes.bool"); // ALLOW_SETTINGS_CHANGES?
        if ( readPolicyFlag(attr) ) {
            ALLOW_SETTINGS_CHANGES = attr.getValue();
        }

        attr.setName("allow_chat.bool"); // ALLOW_CHAT?
        if ( readPolicyFlag(attr) ) {
            ALLOW_CHAT = attr.getValue();
        }

        debugLog("ALLOW_CHAT: " + ALLOW_CHAT);

        attr.setName("allow_invite_others.bool"); // ALLOW_INVITE_OTHERS ?
        if ( readPolicyFlag(attr) ) {
            ALLOW_INVITE_OTHERS = attr.getValue();
        }

        // Room Access, Management, Moderation rights:
        attr.setName("allow_room_access.bool"); // ALLOW_ROOM_ACCESS?
        if ( readPolicyFlag(attr) ) {
            ALLOW_ROOM_ACCESS = attr.getValue();
        }

        debugLog("ALLOW_ROOM_ACCESS: " + ALLOW_ROOM_ACCESS);

        attr.setName("allow_room_management.bool"); // ALLOW_ROOM_MANAGEMENT?
        if ( readPolicyFlag(attr) ) {
            ALLOW_ROOM_MANAGEMENT = attr.getValue();
        }

        debugLog("ALLOW_ROOM_MANAGEMENT: " + ALLOW_ROOM_MANAGEMENT);

        attr.setName("allow_moderate.bool"); // ALLOW_MODERATION?
        if ( readPolicyFlag(attr) ) {
            ALLOW_MODERATE = attr.getValue();
        }

        attr.setName("allow_receive_polls.bool"); // ALLOW_RECEIVE POLLS?
        if ( readPolicyFlag(attr) ) {
            ALLOW_RECEIVE_POLLS = attr.getValue();
        }

        attr.setName("allow_send_alerts.bool"); // ALLOW_SEND_ALERTS?
        if ( readPolicyFlag(attr) ) {
            ALLOW_SEND_ALERTS = attr.getValue();
        }

        attr.setName("allow_receive_alerts.bool"); // ALLOW SYSTEM
                                                   // ALERTS?
        if ( readPolicyFlag(attr) ) {
            ALLOW_RECEIVE_ALERTS = attr.getValue();
        }

        // News Access, Management, Moderation rights:
        attr.setName("allow_news_access.bool"); // ALLOW NEWS ACCESS?
        if ( readPolicyFlag(attr) ) {
            ALLOW_NEWS_ACCESS = attr.getValue();
        }

        attr.setName("allow_news_management.bool"); // ALLOW_NEWS_MANAGEMENT?
        if ( readPolicyFlag(attr) ) {
            ALLOW_NEWS_MANAGEMENT = attr.getValue();
        }

        debugLog("ALLOW_NEWS_MANAGEMENT: " + ALLOW_NEWS_MANAGEMENT);

        attr.setName("allow_polls.bool"); // ALLOW POLLS?
        if ( readPolicyFlag(attr) ) {
            ALLOW_POLLS = attr.getValue();
        }

        attr.setName("allow_contact_management.bool"); // ALLOW CONTACT
                                                       // MANAGEMENT?
        if ( readPolicyFlag(attr) ) {
            ALLOW_CONTACT_MANAGEMENT = attr.getValue();
        }

        attr.setName("allow_presence_changes.bool"); // ALLOW PRESENCE CHANGES?
        if ( readPolicyFlag(attr) ) {
            ALLOW_PRESENCE_CHANGES = attr.getValue();
        }

        // getflavor
        String attr_name = (String) policyAttributeNames.get("flavor.token");
        // The flavor is a string, not a boolean, so it is read directly rather than through
        // readPolicyFlag.
        if ( attr_name != null ) {
            String attrval = ((iIMPrincipal) (config.me)).getAttribute(attr_name);
            if ( attrval != null ) {
                debugLog("flavor policy read: " + attr_name + "=" + attrval);
                // sets the flavor
                ImManager.setFlavor(attrval);

            }

        }
        // SPECIAL CASES:
        // If Presence Access is not allowed, ALLOW_CHAT, ALLOW_SEND_ALERTS
        // and ALLOW_POLLS are turned off.
        if ( ALLOW_PRESENCE_ACCESS == false ) {
            // Applied after every flag is loaded. With presence access off, these three stay off
            // even if their own attributes allow them. Moving this block above the reads would let
            // those reads turn them back on.
            ALLOW_CHAT = false;
            ALLOW_SEND_ALERTS = false;
            ALLOW_POLLS = false;
        }
    }

    /**
     *  refresh queues
     */
    public final static void refreshQueues() {
        // Clears before the null check, so a missing config still empties the cache.
        queuesByName.clear();
        if ( config == null ) return;
        cacheQueues(config.queues);
    }

    /**
     *  clear queues
     */
    public final static void clearQueues() {
        if ( queuesByName != null ) {
            queuesByName.clear();
        }

    }

    /**
     *  cache queues
     */

    public final static void cacheQueues(iIMQueue[] queues) {
        if ( queues == null ) return;
        for ( int i = 0; i < queues.length; i++ ) {
            // Keyed by queue name; a later queue with the same name replaces the earlier one.
            queuesByName.put(((Destination) queues[i]).getName(), queues[i]);
        }

    }

    /**
     *  refresh all queues
     */
    public final static void refreshAllQueues() {
        // Fetches from the main server first, then from every other listed server. All results
        // merge into the same cache.
        if ( config == null ) return;
        fetchQueues(config.server);
        for ( int n = 0; n < config.servers.length; n++ ) {
            fetchQueues(config.servers[n]);
        }

    }

    /**
     *  fetch queues
     */
    public final static iIMQueue[] fetchQueues(String host) {
        iIMQueue[] list = null;
        try {
            // On failure the error is printed, the cache is left as it was and null is returned.
            list = connectionFactory.getQueues(host);
            cacheQueues(list);
        } catch (CollaborationException ce) {
            System.out.println(ce);
        }

        return list;
    }

    /**
     *  get cached queues
     */
    public final static iIMQueue[] getCachedQueues() {
        // Order follows Hashtable enumeration, not the order in which queues were added.
        iIMQueue list[] = new iIMQueue[queuesByName.size()];
        int i = 0;
        for ( Enumeration e = queuesByName.elements(); e.hasMoreElements(); ) {
            list[i] = (iIMQueue) e.nextElement();
            i++;
        }
        return list;
    }

    // DATA ACCESSOR FUNCTIONS
    /**
     *  returns user settings
     */
    public final static Properties getUserSettings() {
        // With no config, reads return null and writes are silently dropped.
        if ( config == null ) return null;
        return config.userSettings;
    }

    /**
     *  sets user settings
     */
    public final static void setUserSettings(Properties s) {
        if ( config == null ) return;
        config.userSettings = s;
    }

    /**
     *  gets the server name
     */
    public final static String getServerName() {
        return connectionFactory.getServerName();
    }

    /**
     *  gets the current user
     */
    public final static iIMUser getCurrentUser() {
        if ( config == null ) return null;
        return config.me;
    }

    /**
     *  returns the domain of the current user, or the default domain
     */
    public final static String getDomain() {
        return StringUtility.getDomainFromAddress(getCurrentUid(), defaultDomain);
    }

    /**
     *  returns an attribute for a user
     */
    public final static String getUserAttribute(String attrName) {

        // Unlike its neighbours, this does not check config for null first.
        return ((iIMPrincipal) (config.me)).getAttribute(attrName);

    }

    /**
     *  returns the current user id
     */
    public final static String getCurrentUid() {
        // With no config the id is the empty string, so isCurrentUid("") is then true.
        if ( config == null ) return "";
        return ((iIMPrincipal) (getCurrentUser())).getUID();
    }

    /**
     *  returns the display name of the current user
     */
    public final static String getCurrentDisplayName() {
        if ( config == null ) return "";
        return ((iIMPrincipal) (getCurrentUser())).getDisplayName();
    }

    /**
     *  check to see if the user code matches the current user code
     */
    public final static boolean isCurrentUser(iIMUser user) {
        // The comparison ignores case, so ids differing only in letter case count as the same
        // user.
        return ((iIMPrincipal) user).getUID().equalsIgnoreCase(getCurrentUid());
    }

    /**
     *  check to see if the user code is current
     */
    public final static boolean isCurrentUid(String userCode) {
        return getCurrentUid().equalsIgnoreCase(userCode);
    }

}
