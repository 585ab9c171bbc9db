/*
 * Holds the client's global state as static fields and static helpers that act on it. login builds
 * the user id from the connection factory's auth properties, logs in to obtain config, then loads
 * policies and registers archiving. startServices comes after login because it reads config.me and
 * config.queues. saveUserSettings exports a copy of config.userSettings, and shutdownServices and
 * stopServices call the service classes in fixed orders. The remaining helpers cover parameters,
 * links, logging, memory reports, collection conversion, window bounds and opening received files
 * from the temp folder, and appletMode chooses between the applet and standalone paths throughout.
 */
package unnamed;

import com.meltatra.im.jni.JNILink;
import com.meltatra.im.net.Config;
import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMUser;
import com.meltatra.im.util.BrowserLauncher;
import com.meltatra.im.util.FileUtility;
import com.meltatra.im.util.PlatformUtil;
import com.meltatra.im.util.StringUtility;
import com.meltatra.im.util.Worker;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class ImManager {
    /**
     * Must be set before login, which reads its auth properties and calls its login method.
     */
    public static ConnectionFactory connectionFactory = null;

    /**
     * Assigned by login. startServices and saveUserSettings read config.me, config.queues and
     * config.userSettings, so they need a completed login first.
     */
    public static Config config = null;

    /**
     * Created lazily by the first startServices call with workerThreads threads; later calls keep
     * the existing instance.
     */
    public static Worker worker = null;

    /**
     * Gates debugLog and debugLogWithTime; when false, neither prints anything.
     */
    public static boolean debugLogging = false;

    public static Properties settings = new Properties();

    public static boolean offlineMode = false;

    //System Flavor
    public static final int FLAVOR_ALL = 0;

    /**
     * Flavor codes that setFlavor assigns from the matching FLAVOR_NAME_ strings. Codes 6 to 8
     * have no name, so setFlavor never selects them.
     */
    public static final int FLAVOR_IM = 1;

    public static final int FLAVOR_NEWS = 2;

    public static final int FLAVOR_POPUP = 3;

    public static final int FLAVOR_CHAT = 4;

    public static final int FLAVOR_POLL = 5;

    public static final int FLAVOR_RESERVED_6 = 6;

    public static final int FLAVOR_RESERVED_7 = 7;

    public static final int FLAVOR_RESERVED_8 = 8;

    public static boolean featureEnabled = true;
    public static final String MODERATED_KEY = "MODERATED";
    public static final String SHOW_USER_LIST_KEY = "showuserlist";

    //properties

    public static int maxItems = 100;

    public static boolean allowChatHistory = true;

    public static boolean showAway = false;

    public static boolean popupMode = false;

    /**
     * When true, getParameterOrDefault, openLinkInTarget and exitApplication go through the
     * applet, and startServices switches the Windows JNI path off.
     */
    public static boolean appletMode = true;

    public static boolean debugTrace = false;

    public static boolean headless = false;

    public static boolean proxyEnabled = false;

    public static boolean showToolbar = false;

    public static boolean archiveEnabled = false;

    public static String serverName = null;

    public static String proxyHost = null;

    /**
     * When non-empty, login appends this domain to the user id.
     */
    public static String defaultDomain = null;

    public static String sessionToken = null;

    public static String fontName = "SansSerif";

    public static int fontSize = 12;

    public static Color foregroundColor = Color.black;

    public static Color backgroundColor = Color.white;

    public static boolean useSystemFont = false;

    public static int connectTimeoutMs = 15000;

    public static boolean debugStartup = false;

    /**
     * Read only when startServices first creates the worker, so a change after that has no effect.
     */
    public static int workerThreads = 2;

    public static String settingsFileName = "messenger.properties";

    public static boolean exitOnClose = false;

    public static boolean reloadOnChange = false;

    /**
     * When set, openLinkInTarget puts this value and "/redirect/" in front of every URL.
     */
    public static String redirectBase = null;

    /**
     * Used only in applet mode. getParameterOrDefault falls back to standalone parameters while it
     * is null.
     */
    public static Applet applet = null;

    /**
     * isAttachmentUrl matches this anywhere in a URL, not only at its start.
     */
    public static final String ATTACHMENT_PREFIX = "attachment:///";

    public static final int ATTACHMENT_KIND_1 = 1;

    public static final int ATTACHMENT_KIND_2 = 2;

    public static final int ATTACHMENT_KIND_3 = 3;

    public static final int ATTACHMENT_KIND_4 = 4;

    public static final int ATTACHMENT_KIND_5 = 5;

    public static final String ATTR_PREFIX = "${attr:";

    public static final String ATTR_SUFFIX = "}";

    public static final String SERVER_PARAM = "server";

    public static final String DEBUG_PARAM = "debug";

    public static final String UID_PARAM = "uid";

    public static final String DOMAIN_PARAM = "domain";

    public static final String TOKEN_PARAM = "token";

    public static final String SECURE_PARAM = "secure";

    public static final String HELP_CODEBASE_PARAM = "help_codebase";

    public static final String USE_SSL_PARAM = "usessl";

    public static final String MODCHAT_MAX_TABLE_ITEMS_PARAM = "modchat_maxtableitems";

    public static final String MODCHAT_SHOW_POST_USER_PARAM = "modchat_showpostuser";

    public static final String TRY_LDAP_LOGIN_PARAM = "try_ldap_login";

    public static final String ALLOW_ALERT_ONLY_PARAM = "allow_alert_only";

    public static final String MBEAN_PARAM = "mbean";

    public static final String FLAVOR_PARAM = "flavor";

    public static final String ARCHIVE_CONTROL_PARAM = "archive_control";

    public static final String CALENDAR_ALERT_PARAM = "calendar_alert";

    public static final String AUTOINVITE_PARAM = "autoinvite";

    public static final String AUTOJOIN_PARAM = "autojoin";

    public static final String LOCALE_PARAM = "locale";

    public static final String FORCE_ORIENTATION_PARAM = "force_orientation";

    public static final String GATEWAY_URL_PARAM = "gateway_url";

    public static final String RTL_VALUE = "rtl";

    public static final String LTR_VALUE = "ltr";

    public static final String PARAMETERS_FILE_NAME = "parameters.properties";

    public static final String MODCHAT_ENABLE_PARAM = "modchat_enable";

    public static final String ALLOW_ATTACHMENTS_PARAM = "allow_attachments";

    public static boolean featureFlag1 = true;

    public static boolean featureFlag2 = true;

    public static boolean featureFlag3 = true;

    public static boolean featureFlag4 = true;

    public static boolean featureFlag5 = true;

    public static boolean featureFlag6 = true;

    public static boolean featureFlag7 = true;

    public static boolean featureFlag8 = true;

    public static boolean featureFlag9 = true;

    public static boolean featureFlag10 = true;

    public static boolean featureFlag11 = true;

    public static boolean featureFlag12 = true;

    public static boolean featureFlag13 = true;

    public static boolean featureFlag14 = true;

    public static boolean featureFlag15 = true;

    public static boolean featureFlag16 = true;

    public static boolean featureFlag17 = true;

    /**
     * setFlavor compares against these names ignoring case, so "chat" selects FLAVOR_CHAT.
     */
    public static final String FLAVOR_NAME_ALL = "ALL";

    public static final String FLAVOR_NAME_IM = "IM";

    public static final String FLAVOR_NAME_NEWS = "NEWS";

    public static final String FLAVOR_NAME_POPUP = "POPUP";

    public static final String FLAVOR_NAME_CHAT = "CHAT";

    public static final String FLAVOR_NAME_POLL = "POLL";

    public static final int VIEW_KIND_0 = 0;

    public static final int VIEW_KIND_1 = 1;

    public static final int VIEW_KIND_2 = 2;

    public static final int VIEW_KIND_3 = 3;

    public static final int VIEW_KIND_4 = 4;

    public static final int VIEW_KIND_5 = 5;

    // Client policy flags, read from the user's policy attributes at login (ClientPolicy.loadPolicies).
    public static boolean ALLOW_ALERT_ONLY = true;
    public static boolean ALLOW_FILE_TRANSFER = true;
    public static boolean ENABLE_MODERATOR = true;
    public static boolean ALLOW_PRESENCE_PUBLISH = true;
    public static boolean ALLOW_PRESENCE_ACCESS = true;
    public static boolean ALLOW_SETTINGS_CHANGES = true;
    public static boolean ALLOW_CHAT = true;
    public static boolean ALLOW_INVITE_OTHERS = true;
    public static boolean ALLOW_ROOM_ACCESS = true;
    public static boolean ALLOW_ROOM_MANAGEMENT = true;
    public static boolean ALLOW_MODERATE = true;
    public static boolean ALLOW_RECEIVE_POLLS = true;
    public static boolean ALLOW_SEND_ALERTS = true;
    public static boolean ALLOW_RECEIVE_ALERTS = true;
    public static boolean ALLOW_NEWS_ACCESS = true;
    public static boolean ALLOW_NEWS_MANAGEMENT = true;
    public static boolean ALLOW_POLLS = true;
    public static boolean ALLOW_CONTACT_MANAGEMENT = true;
    public static boolean ALLOW_PRESENCE_CHANGES = true;

    // Start-up parameters and login state.
    public static String userId = null;
    public static String gatewayUrl = null;
    public static boolean secure = false;
    public static boolean secureConfigured = false;
    public static boolean useSsl = false;
    public static boolean sslOptional = false;
    public static boolean allowAlertOnly = false;
    public static boolean allowAttachments = true;
    public static boolean tryLdapLogin = false;
    public static boolean moderatedChatEnabled = false;
    public static boolean showPostUser = false;
    public static int moderatedChatMaxTableItems = 100;
    public static boolean autoJoinRooms = true;
    public static boolean autoLoggedOn = false;
    public static boolean autoLogonAllowed = true;
    public static boolean autoLogonDisabled = false;
    public static boolean passwordChanged = false;
    public static boolean rememberSettings = true;
    public static boolean rememberDisabled = false;
    public static boolean restrictedLogin = false;
    public static boolean restrictedMode = false;
    public static boolean showStatus = false;
    public static int loginResult = 0;
    public static javax.swing.Timer backgroundTask = null;

    // What the windows offer.
    public static boolean contactsEnabled = true;
    public static boolean alertsEnabled = true;
    public static boolean conferenceEnabled = true;
    public static boolean conferenceTabEnabled = true;
    public static boolean buddyListEnabled = true;
    public static boolean watchListAllowed = true;
    public static boolean buddyFeaturesEnabled = true;
    public static boolean commWindowEnabled = true;
    public static boolean messagingEnabled = true;
    public static boolean statusEnabled = true;
    public static boolean statusMenuEnabled = true;
    public static boolean statusNotifyEnabled = true;
    public static boolean offlineStatusEnabled = true;
    public static boolean replyEnabled = true;
    public static boolean forwardEnabled = true;
    public static boolean sideChatEnabled = true;
    public static boolean embeddedFilesEnabled = true;
    public static boolean urlMessagesAllowed = true;
    public static boolean accessEnabled = true;
    public static boolean topicStartupEnabled = true;
    public static boolean treeRefreshEnabled = true;
    public static boolean chatMode = true;
    public static boolean singleWindow = false;
    public static boolean showOnlineOnly = false;
    public static boolean scriptsDisabled = false;
    public static boolean trayDisabled = false;
    public static boolean alertPosX = true;
    public static boolean alertPosHeight = true;
    public static boolean topicScroll = false;
    public static String commOnTop = null;
    public static boolean alertSoundAllowed = true;
    public static boolean statusSoundAllowed = true;
    public static boolean messageSoundAllowed = true;
    public static boolean newsSoundAllowed = true;

    /**
     * Starts at FLAVOR_ALL and keeps its last value when setFlavor receives an unknown name.
     */
    public static int flavorCode = FLAVOR_ALL;

    /**
     * Maps a flavor name to flavorCode, ignoring case; newFlavor must not be null. Only POPUP also
     * sets popupMode, and no branch clears it, so popupMode stays true after a later switch to
     * another flavor. An unknown name is reported on standard error and leaves flavorCode
     * unchanged.
     */
    public static final void setFlavor(String newFlavor) {
        debugLog("INIT flavor:" + newFlavor);

        if (newFlavor.equalsIgnoreCase(FLAVOR_NAME_IM)) {
            flavorCode = FLAVOR_IM;
        } else if (newFlavor.equalsIgnoreCase(FLAVOR_NAME_NEWS)) {
            flavorCode = FLAVOR_NEWS;
        } else if (newFlavor.equalsIgnoreCase(FLAVOR_NAME_ALL)) {
            flavorCode = FLAVOR_ALL;
        } else if (newFlavor.equalsIgnoreCase(FLAVOR_NAME_CHAT)) {
            flavorCode = FLAVOR_CHAT;
        } else if (newFlavor.equalsIgnoreCase(FLAVOR_NAME_POPUP)) {
            flavorCode = FLAVOR_POPUP;
            popupMode = true;
        } else if (newFlavor.equalsIgnoreCase(FLAVOR_NAME_POLL)) {
            flavorCode = FLAVOR_POLL;
        } else {
            System.err.println("Unsupported flavor: " + newFlavor);
        }
    }

    /**
     * Must run after login, since it reads config.me and config.queues. The user's own principal
     * is added to UserCache and the queues are cached for ClientPolicy. In applet mode the JNI
     * path is switched off, which also sends isBrowserFile and launchFile down their non-JNI
     * branches.
     */
    public static final void startServices() {
        if (worker == null) {
            worker = new Worker(workerThreads);
        }

        UserCache.addPrincipal(config.me);

        // Initialize the client policy
        ClientPolicy.cacheQueues(config.queues);
        if (appletMode) {
            JNILink.USE_WIN_JNI = false;
        }
    }

    /**
     * Reads from the applet when in applet mode with an applet set, and from StandaloneEnvironment
     * otherwise. Only a null result is replaced by defaultValue: a missing "locale" with default
     * "en" returns "en", while an empty string is returned as is.
     */
    public static final String getParameterOrDefault(String name, String defaultValue) {
        String ret = null;
        if (appletMode && applet != null) {
            ret = applet.getParameter(name);
        } else {
            ret = StandaloneEnvironment.getParameter(name);
        }
        if (ret == null) {
            ret = defaultValue;
        }
        return ret;
    }

    /**
     * Uses the "_blank" target, so the link opens in a new browser window or tab.
     */
    public static final void openLink(String url) {
        openLinkInTarget(url, "_blank");
    }

    /**
     * With redirectBase B, a url U becomes B/redirect/U before use. Branch order matters: applet
     * mode always uses the applet context. Otherwise Linux goes to BrowserLauncher with the
     * target, a null target or a Mac goes to StandaloneEnvironment (which takes no target), and
     * everything else goes to BrowserLauncher. I/O failures, including a malformed URL in applet
     * mode, are printed and not rethrown.
     */
    public static final void openLinkInTarget(String url, String target) {
        try {
            if (redirectBase != null) {
                url = redirectBase + "/redirect/" + url;
            }
            System.out.println("DEBUG: Manager.openLink(): " + url);
            if (appletMode) {
                URL documentURL = new URL(url);
                applet.getAppletContext().showDocument(documentURL, target);
            } else if (PlatformUtil.isLinux()) {
                BrowserLauncher.openURL(url, target);
            } else if (target == null || PlatformUtil.isMac()) {
                StandaloneEnvironment.openUrl(url);
            } else {
                BrowserLauncher.openURL(url, target);
            }
        } catch (IOException e) {
            System.out.println("Manager.openLink(): I/O Exception: " + e);
        }
    }

    /**
     * Returns true if the url refers to a file attachment.
     */
    public static final boolean isAttachmentUrl(String url) {
        return (url.indexOf(ATTACHMENT_PREFIX) >= 0);
    }

    /**
     * Displays the specified debugging message.
     */
    public static final void debugLog(Object msg) {
        if (debugLogging) {
            System.out.println(msg);
        }
    }

    /**
     * Displays the specified debugging message, with or without a timestamp.
     */
    public static final void debugLogWithTime(String msg, boolean prependTimestamp) {
        if (debugLogging) {
            if (prependTimestamp) {
                // The timestamp is appended after a space rather than prepended, in Date's default
                // toString format.
                StringBuffer buf = new StringBuffer(msg);
                buf.append(" ");
                buf.append(new java.util.Date());
                System.out.println(buf.toString());
                buf = null;
            } else {
                System.out.println(msg);
            }
        }
    }

    /**
     * Calls the services in this fixed order, starting with user status and the registered beans
     * and ending with the server groups. Unlike stopServices, it clears BuddyGroups instead of
     * resetting it, and it reloads no path, access, policy or emoticon data.
     */
    public static void shutdownServices() {
        UserStatusManager.shutdownServices();
        MessengerBeanRegistry.closeBeans();
        UserCache.shutdownServices();
        RoomManager.shutdownServices();
        MessageStore.shutdownServices();
        BuddyGroups.clear();
        ServerGroupManager.shutdownServices();
    }

    /**
     * Reinitializes the message store and shuts user status down before resetting or reloading
     * rooms, users, the status cache, buddy groups and server groups. Path config, access control,
     * policy queues and emoticons are reloaded last.
     */
    public static final void stopServices() {
        MessageStore.reinitialize();
        UserStatusManager.shutdownServices();
        RoomManager.reload(true);
        UserCache.refresh(true);
        UserStatusManager.clearCacheIf(true);
        BuddyGroups.reset(true);
        ServerGroupManager.resetCache();
        PathConfig.reload();
        AccessControlUtil.ensureInitialized();
        ClientPolicy.refreshQueues();
        EmoticonsManager.reload();
    }

    /**
     * Needs config from login. addToServer chooses SettingsStore.addSettings over saveSettings,
     * and signal is passed through to whichever is called. Both receive the clone with the buddy
     * groups added, not config.userSettings itself.
     */
    public static final void saveUserSettings(boolean addToServer, boolean signal) {
        debugLog("\n   DEBUG: saveUserSettings() \n");
        // A clone is exported into, so the stored config.userSettings is not changed by what
        // BuddyGroups adds.
        Properties settings = (Properties) config.userSettings.clone();
        BuddyGroups.saveToSettings(settings);
        if (addToServer) {
            SettingsStore.addSettings(config.me, settings, signal);
        } else {
            SettingsStore.saveSettings(config.me, settings, signal);
        }
    }

    /**
     * Snapshot from the previous logMemoryUsage call. It starts at zero, so the first report's
     * changes equal the absolute figures.
     */
    static long lastTotalMemory = 0;

    static long lastFreeMemory = 0;

    /**
     * Prints each figure twice: divided by 1000 with integer division, then raw, so 2,500,500 free
     * bytes print as 2500 and 2500500. Used memory is total minus free; for example, total
     * 8,000,000 and free 3,000,000 give 5,000,000. The snapshot is updated last, so the next call
     * measures its changes from this one.
     */
    public static final void logMemoryUsage(String prefix) {
        long freemem = Runtime.getRuntime().freeMemory();
        long totmem = Runtime.getRuntime().totalMemory();
        long usedmem = totmem - freemem;

        System.out.println();
        System.out.println(prefix);
        System.out.println("***********************");

        System.out.println("FREE CHANGE:    " + (freemem - lastFreeMemory) / 1000 + "    <> " + (freemem - lastFreeMemory));
        System.out.println("TOTAL CHANGE:   " + (totmem - lastTotalMemory) / 1000 + "    <> " + (totmem - lastTotalMemory));
        System.out.println("USED CHANGE:    " + (usedmem - (lastTotalMemory - lastFreeMemory)) / 1000 + "    <> " + (usedmem - (lastTotalMemory - lastFreeMemory)));
        System.out.println();

        System.out.println("FREE MEMORY:    " + freemem / 1000 + "    <> " + freemem);
        System.out.println("TOTAL MEMORY:   " + totmem / 1000 + "    <> " + totmem);
        System.out.println("USED MEMORY:    " + usedmem / 1000 + "    <> " + usedmem);
        System.out.println("***********************\n");

        lastTotalMemory = totmem;
        lastFreeMemory = freemem;
    }

    /**
     * A null enumeration yields an empty Vector rather than null. Any other enumeration is
     * consumed to its end.
     */
    public static final Vector toVector(Enumeration e) {
        Vector v = new Vector();
        if (e == null) {
            return v;
        }

        while (e.hasMoreElements()) {
            v.addElement(e.nextElement());
        }
        return v;
    }

    /**
     * Elements keep array order, and a null array yields an empty Vector. toUserArray, by
     * contrast, returns null for null input.
     */
    public static final Vector toVector(Object[] array) {
        if (array == null) {
            return new Vector();
        }

        Vector vector = new Vector(array.length);
        for (int i = 0; i < array.length; i++) {
            vector.addElement(array[i]);
        }
        vector.trimToSize();
        return vector;
    }

    /**
     * Returns null for a null Vector and an empty array for an empty one. An element that is not
     * an iIMUser throws ClassCastException.
     */
    public static final iIMUser[] toUserArray(Vector v) {
        if (v == null) {
            return null;
        }
        iIMUser[] ary = new iIMUser[v.size()];
        for (int i = 0; i < v.size(); i++) {
            ary[i] = (iIMUser) v.elementAt(i);
        }
        return ary;
    }

    /**
     * Replace special characters with underscore, returns a new string safe
     * for use as a file name.
     */
    public static final String sanitizeFileName(String fname) {
        // Example: "a/b@c:d=e,f" becomes "a_b_c_d-e_f"; note that '=' maps to '-', not '_'. A null
        // name throws NullPointerException.
        return fname.replace('/', '_').replace('\\', '_').replace('@', '_').replace(':', '_').replace('=', '-').replace(',', '_');
    }

    /**
     * Determines if the requested frame location keeps the frame on the screen.
     * A coordinate that is negative or would push the frame past the right or
     * lower edge of the user's screen is replaced by 40.
     */
    public static final Point fitLocationOnScreen(Frame frame, Point requestedPoint) {
        // Each axis is checked on its own. With a 1024-pixel-wide screen and a 300-pixel frame, x
        // = 800 gives 1100 > 1024 and becomes 40, while x = 724 exactly touches the edge and is
        // kept. A frame that has not been sized yet counts as zero wide and high.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

        // Our frame width & height
        Dimension frameSize = frame.getSize();

        Point storedPoint = new Point(0, 0);

        // Check each dimension against screen
        if (((requestedPoint.x + frameSize.width) > (screenSize.width)) || (requestedPoint.x < 0)) {
            // Too wide, or negative
            storedPoint.x = 40;
        } else {
            storedPoint.x = requestedPoint.x;
        }
        if (((requestedPoint.y + frameSize.height) > (screenSize.height)) || (requestedPoint.y < 0)) {
            // Too tall, or negative
            storedPoint.y = 40;
        } else {
            storedPoint.y = requestedPoint.y;
        }
        return storedPoint;
    }

    /**
     * Constrains the specified dimensions: a width or height above 1400
     * pixels is replaced by 400.
     *
     * @param frame		 a displayed frame.
     * @param width		the desired frame width.
     * @param height	   the desired frame height.
     *
     * @return A new Dimension object.
     */
    public static final Dimension limitDimension(java.awt.Frame frame, int width, int height) {
        frame.getSize();

        // Construct requested frame size
        Dimension newSize = new Dimension(width, height);

        // Perform some sanity checks
        if (width > 1400) {
            // Only values strictly above 1400 are replaced: width 1500 becomes 400, while 1400
            // stays. Small or negative values pass through unchanged.
            newSize.width = 400;
        }
        if (height > 1400) {
            newSize.height = 400;
        }

        return newSize;
    }

    //debugging
    static final void printArray(Object[] objs) {
        // A null array throws NullPointerException; null elements print as "null".
        for (int i = 0; i < objs.length; i++) {
            System.out.println(objs[i]);
        }
    }

    /**
     * Order matters here. The user id is quoted, given the domain if one is set, and written back
     * into the factory's auth properties before connectionFactory.login() runs; config is then
     * replaced by its result. Policy attributes are registered before loadPolicies is called.
     * connectionFactory must be set before this method runs.
     */
    public static final void login() {
        Properties authProps = connectionFactory.getAuthProperties();

        String uid = StringUtility.quoteSpecialCharacters(authProps.getProperty("net.user"));
        // An empty defaultDomain is treated as unset, so the quoted id is used without a domain.
        if (defaultDomain != null && defaultDomain.length() > 0) {
            uid = StringUtility.appendDomainToAddress(uid, defaultDomain);
        }
        authProps.put("net.user", uid);
        config = connectionFactory.login();

        ImManager.debugLog(
        "Config.me: displayName: " + ((iIMPrincipal) config.me).getDisplayName() + " getName(): " + ((iIMPrincipal) config.me).getName() + "\ngetServer(): " + ((iIMPrincipal) config.me).getServer() + "\ngetDistinguishedName: " + ((iIMPrincipal) config.me).getDistinguishedName());

        // Later code such as saveUserSettings clones userSettings, so an empty set is put in
        // place of null here.
        if (config.userSettings == null) {
            config.userSettings = new java.util.Properties();
        }

        // Load policy
        ClientPolicy.putPolicyAttributes(policyAttributes);
        ImManager.debugLog("DEBUGGING: Manager.readPolicy()");
        ClientPolicy.loadPolicies();
        // for Enable/Disable of archiving.
        String archiveString = ((iIMPrincipal) config.me).getAttribute("net.archive.enabled");
        if (archiveString == null || !StringUtility.getBoolean(archiveString)) {
            archiveEnabled = false;
        }
        // The flag keeps repeated logins from registering a second ArchiveBean with the
        // bean registry.
        if (archiveEnabled && !archiveListenerAdded) {
            MessengerBeanRegistry.registerBean(new ArchiveBean());

            archiveListenerAdded = true;
        }
    }

    /**
     * policyAttributes - list of policy attributes we watch.
     * For each entry, index 0 is the name we show internally,
     * 1 is the attribute to look in the policy.
     */
    static final String[][] policyAttributes = new String[][]{
        {"version", "1.0"},
        {"allow_alert_only.bool", "sunIMAllowAlertOnly"},
        {"allow_file_transfer.bool", "sunIMAllowFileTransfer"},
        {"enable_moderator.bool", "sunimenablemoderator"},
        {"flavor.token", "sunimflavor"},
        {"allow_presence_access.bool", "sunPresenceAllowAccess"},
        {"allow_settings_changes.bool", "sunIMAllowUserSettings"},
        {"allow_chat.bool", "sunIMAllowChat"},
        {"allow_invite_others.bool", "sunIMAllowChatInvite"},
        {"allow_room_access.bool", "sunIMAllowForumAccess"},
        {"allow_room_management.bool", "sunIMAllowForumManage"},
        {"allow_moderate.bool", "sunIMAllowForumModerate"},
        {"allow_send_alerts.bool", "sunIMAllowAlertsSend"},
        {"allow_receive_alerts.bool", "sunIMAllowAlertsAccess"},
        {"allow_news_access.bool", "sunIMAllowNewsAccess"},
        {"allow_news_management.bool", "sunIMAllowNewsManage"},
        {"allow_polls.bool", "sunIMAllowPollingSend"},
        {"allow_receive_polls.bool", "sunIMAllowPollingAccess"},
        {"allow_contact_management.bool", "sunIMAllowContactListManage"},
        {"allow_presence_changes.bool", "sunPresenceAllowManage"},
        {"allow_presence_publish.bool", "sunPresenceAllowPublish"}
    };

    public static final String PROFILE_SUFFIX = ".sunmsgr";

    /**
     * Set once the ArchiveBean has been registered, and never reset by this class.
     */
    private static boolean archiveListenerAdded = false;

    /**
     * On Windows with the JNI path active, every file counts. Otherwise only the listed extensions
     * count, matched ignoring case, so "Photo.JPG" is true and "notes.txt" is false. These are the
     * same extensions that launchFile plays or opens outside the JNI path.
     */
    public static final boolean isBrowserFile(String fname) {
        if (PlatformUtil.isWin() && (JNILink.USE_WIN_JNI == true)) {
            return true;
        }
        String str = fname.toLowerCase();
        if (str.endsWith(".html") || str.endsWith(".htm")
                || str.endsWith(".au") || str.endsWith(".wav")
                || str.endsWith(".jpg") || str.endsWith(".jpeg")
                || str.endsWith(".gif")) {
            return true;
        }
        return false;
    }

    /**
     * Writes bdata under fname in java.io.tmpdir, or in PathConfig.DEFAULT_TEMP_DIR when that
     * property is absent. checkInFolder first rejects a name whose canonical path leaves that
     * folder, such as "../x". On Windows with JNI the saved file is run, and a nonzero status
     * becomes an exception. Otherwise sound files are played, HTML and image files are opened as
     * file URLs, and other types are only saved. Any failure is rethrown unchanged through
     * sneakyThrow, so checked exceptions reach callers undeclared.
     */
    public static final void launchFile(String fname, byte[] bdata) {
        try {
            String tempDir = System.getProperty("java.io.tmpdir", PathConfig.DEFAULT_TEMP_DIR);

            if ((PlatformUtil.isWin()) && (JNILink.USE_WIN_JNI == true)) {
                debugLog("Manager.launchFile(): tempDir: " + tempDir);
                File outFile = new File(tempDir, fname);
                checkInFolder(new File(tempDir, "."), outFile);
                FileUtility.save(outFile.toString(), bdata);
                int status = JNILink.executeWinApp(outFile.toString());
                if (status != 0) {
                    throw new Exception("Failed to open " + fname + " - status=" + status);
                }
            } else {
                String outFileName = tempDir + File.separator + fname;
                File outFile = new File(outFileName);
                checkInFolder(new File(tempDir + File.separator + "."), outFile);

                FileUtility.save(outFile, bdata);

                String str = fname.toLowerCase();
                if (str.endsWith(".au") || str.endsWith(".wav")) {
                    NativeSound.playFile(outFileName);
                } else if (str.endsWith(".html") || str.endsWith(".htm")
                        || str.endsWith(".gif") || str.endsWith(".jpg")
                        || str.endsWith(".jpeg")) {
                    openLink(outFile.toURL().toString());
                } // end if
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Exit applet or terminate VM upon user request.
     */
    public static final void exitApplication(int statusCode) {
        if (!appletMode) {
            // Exceptions from System.exit, such as a SecurityException when exit is refused, are
            // swallowed and the VM keeps running.
            try {
                System.exit(statusCode);
            } catch (Exception e) {
            }
        } else {
            // In applet mode the applet is only hidden; statusCode is not used.
            applet.setVisible(false);
        }
    }

    // Ensures that the file lies within the given folder.
    private static void checkInFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        // Canonical paths resolve ".." before the comparison. The trailing separator keeps a
        // sibling with a longer name from matching: with base /tmp, the path /tmpx/f starts with
        // /tmp but not with /tmp/.
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        if (!file.getCanonicalPath().startsWith(base)) {
            throw new IOException("Invalid file name: " + file);
        }
    }

    // Rethrows any throwable unchanged, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at runtime, so the original throwable is thrown as
        // is. The RuntimeException return type only lets callers write "throw sneakyThrow(t)".
        throw (T) thrown;
    }
}
