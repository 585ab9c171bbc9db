/*
 * Starts and stops the instant-messaging desktop client and serves as a static hub that other code
 * calls to reach its feature managers. Start-up reads options from command-line arguments (main)
 * or host parameters (applet mode) into flags on ImManager, loads resource bundles after any
 * locale change, and loads the user's properties file. It then sets the look and feel and shows
 * the logon dialog, which may connect at once with stored credentials. loadMessenger builds the
 * main window and one manager per permitted feature; the many small forwarding methods do nothing
 * while their manager is null. exitApp publishes an offline status, releases the managers and ends
 * the application.
 */
package com.meltatra.im.client;

import com.meltatra.im.net.Message;
import com.meltatra.im.net.QueueMsg;
import com.meltatra.im.net.Room;
import com.meltatra.im.net.Topic;
import com.meltatra.im.net.UserStatus;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMUser;
import com.meltatra.im.util.FileUtility;
import com.meltatra.im.util.PlatformUtil;
import com.meltatra.im.util.SafeResourceBundle;
import com.meltatra.im.util.StringUtility;

import java.awt.ComponentOrientation;
import java.awt.Frame;
import java.io.File;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import unnamed.RoomManager;
import unnamed.ChatFrame;
import unnamed.WindowUtil;
import unnamed.BuddyListController;
import unnamed.LoginDialog;
import unnamed.BuddyGroups;
import unnamed.ConfigStore;
import unnamed.HelpLauncher;
import unnamed.TableColumns;
import unnamed.NotificationHelper;
import unnamed.CalendarReminder;
import unnamed.ArgumentPair;
import unnamed.RoomView;
import unnamed.TopicView;
import unnamed.LoadTimeTask;
import unnamed.TopicManager;
import unnamed.MessengerBeanRegistry;
import unnamed.UserStatusManager;
import unnamed.ChatManager;
import unnamed.WindowLauncher;
import unnamed.ImManager;
import unnamed.LookAndFeelUtil;
import unnamed.MessageStore;
import unnamed.WindowRegistry;
import unnamed.ClientPolicy;
import unnamed.DebugOptions;

/**
 * Holds only static state, so one client session exists per JVM; the manager fields are replaced
 * on each loadMessenger call and cleared by disposeModules.
 */
public class iIM {
    /**
     * Set by loadResourceBundles; main reads the localized "Online" text from it, so bundles must
     * be loaded before main reaches that line.
     */
    static SafeResourceBundle communicatorBundle;
    
    /**
     * Source of every dialog and status string in this class; null until loadResourceBundles runs.
     */
    static SafeResourceBundle clientBundle;    

    /**
     * Supplies the version string and the branded look-and-feel defaults that setLookAndFeel tries
     * after the user's own settings.
     */
    static SafeResourceBundle brandBundle;

    public static String version;
    
    public static String unknownText;
    
    public static final String fileUrlPrefix = "file:///";
    
    private static boolean initialized = false;
    
    public static boolean debugEnabled = false;

    public static boolean confirmClose = true;
    
    public static boolean useDefaultLookAndFeel = false;
    
    /**
     * Location of help system
     */
    private static String helpCodebase = null;
    
    /**
     * Together with statusText, currentStatus and statusIcon this is shared status state; main
     * sets state to 1 and both strings to the localized Online text, and the setters at the end
     * overwrite them.
     */
    private static int state;
    
    private static String statusText;
    
    private static String currentStatus;

    private static ImageIcon statusIcon;

    /**
     * The current logon dialog; startLogon disposes any earlier one before replacing it, and
     * loadMessenger hands it to the main window and the news manager.
     */
    public static LoginDialog logonFrame = null;
    
    public static ChatFrame mainWindow = null;
    
    /**
     * Each manager is created by loadMessenger only when its permission flag allows it, so every
     * forwarding method below checks for null first.
     */
    public static ChatManager chatManager = null;
    public static BuddyListController buddyListManager = null;
    public static TopicManager newsManager = null;
    public static NotificationHelper messageManager = null;
    public static WindowLauncher pollManager = null;
    
    public static String noPrivilegeMessage;
    
    /**
     * Messenger starter based on logon type.
     */
    public static final void startWithAutoLogon(boolean attemptLogon) {
        // Starts from the caller's wish, but stored or supplied credentials can still switch auto
        // logon on below.
        boolean autoLogin = attemptLogon;
        
        if (ImManager.appletMode) {
            // In applet mode the host parameters take the place of command-line arguments, so they
            // are applied before the settings file is read.
            applyPreferences();
        }
        // Loading replaces ImManager.settings, so the server and credential overrides below
        // must come after this call.
        loadProperties();
        // Properties is a Hashtable, so writes through this alias land directly in the live
        // settings used by the logon dialog.
        Hashtable tempTable = ImManager.settings;
        
        // A server name given at start-up fills in net.nms only when the settings file has none;
        // for example a file with no net.nms and a server argument of "host" yields net.nms=host.
        if (!tempTable.containsKey("net.nms") &&
            ImManager.serverName != null && !ImManager.serverName.equals("")) {
            tempTable.put("net.nms",ImManager.serverName);
        }
        // All three of user id, server and token must be non-empty for them to replace the stored
        // values; supplying uid and server without a token leaves the stored credentials
        // untouched.
        if ( (ImManager.userId != null && ImManager.userId.length() > 0) &&
                (ImManager.serverName != null && ImManager.serverName.length() > 0) &&
                (ImManager.sessionToken != null && ImManager.sessionToken.length() > 0) ) {
            tempTable.put("net.user", ImManager.userId);
            tempTable.put("net.nms", ImManager.serverName);
            tempTable.put("net.password", ImManager.sessionToken);
        }
        
        // Auto logon is chosen purely by the presence of all three keys, whether they came from
        // the file or from the overrides above; for example uid=bob, server=host and token=t make
        // autoLogin true even when attemptLogon is false.
        if (tempTable.containsKey("net.nms")
            && tempTable.containsKey("net.password")
                && tempTable.containsKey("net.user")) {
            ImManager.debugLog("Initiate Auto Logon");
            autoLogin = true;
        }
        // The window registry is initialized before the look and feel and the logon dialog so that
        // windows created from here on can be tracked.
        WindowRegistry.initialize();
        if (!useDefaultLookAndFeel) {
            setLookAndFeel();
        }
        
        startLogon(autoLogin);
    }
    
    /**
     * Read the debug key and set up logging appropriately.
     */
    private static final void initDebug(String value) {
        // A value that makes getBoolean throw leaves debugLogging as it was, yet the window
        // utility is still told the current flag.
        try {
            ImManager.debugLogging = StringUtility.getBoolean(value);
        }
        catch (Exception e) {}

        WindowUtil.setDebug(ImManager.debugLogging);
        ImManager.debugLog("INIT debug: "+value);
    }
    
    /**
     * Read the secure key and set up network client appropriately.
     */
    private static final void initSecure(String value) {
        // secureConfigured becomes true only when the value parses as a boolean either way; an
        // unparseable value leaves both flags unchanged, which later decides whether a failed auto
        // logon exits or falls back to the dialog.
        ImManager.debugLog("INIT secure:"+value);
        try {
            if (StringUtility.getBoolean(value)) {
                // secure
                ImManager.secureConfigured = true;
                ImManager.secure = true;
            }
            else {
                // insecure
                ImManager.secureConfigured = true;
                ImManager.secure = false;
            }
        }
        catch (Exception e) {}
    }
    /**
     * Maps the value onto three outcomes: a true value requires SSL, a false value turns it off,
     * and "optional" (reached through getBoolean throwing) enables SSL with fallback allowed; any
     * other unparseable value changes nothing.
     */
    private static final void initUseSsl(String value) {
        ImManager.debugLog("INIT usessl: "+value);
        try {
            if (StringUtility.getBoolean(value)) {
                // required
                ImManager.useSsl = true;
                ImManager.sslOptional = false;
            }
            else {
                // not required
                ImManager.useSsl = false;
                ImManager.sslOptional = false;
            }
        }
        catch (Exception e) {
            // optional
            if (value.equalsIgnoreCase("optional")) {
                ImManager.useSsl = true;
                ImManager.sslOptional = true;
            }
        }
    }
    
    /**
     * Read moderated chat key and set up manager appropriately.
     */
    private static final void initModeratedChat(String value) {
        // Changes the moderated-chat flag only for a non-null value that parses; null or
        // unparseable input keeps the current setting.
        ImManager.debugLog("INIT moderatedchat:"+value);
        try {
            if (value != null) {
                ImManager.moderatedChatEnabled = StringUtility.getBoolean(value);
        }
        } catch (Exception e) {}
    }

    /**
     * Read moderated chat text key and set up manager appropriately.
     */
    private static final void initShowPostUser(String value) {
        // Same rule as the moderated-chat flag: only a non-null, parseable value changes
        // showPostUser.
        ImManager.debugLog("INIT showpostuser:"+value);
        try {
            if (value != null) {
                ImManager.showPostUser = StringUtility.getBoolean(value);
        }
        } catch (Exception e) {}
    }
    /**
     * Read Try Ldap key
     */
    private static final void initTryLdap(String value) {
        // Changes tryLdapLogin only for a non-null, parseable value.
        ImManager.debugLog("INIT tryldap:"+value);
        try {
            if (value != null) {
                ImManager.tryLdapLogin = StringUtility.getBoolean(value);
        }
        } catch (Exception e) {}
    }
    
    /**
     * A null value, as passed from applyPreferences when the parameter is absent, leaves
     * allowAlertOnly unchanged; loadMessenger reads this flag to decide whether to keep running
     * with no open frame.
     */
    private static final void initAllowAlertOnly(String value) {
        ImManager.debugLog("INIT allow_alert_only: "+value);
        try
        {
            if (value != null) {
                ImManager.allowAlertOnly = StringUtility.getBoolean(value);
            }
        }
        catch (Exception e) {}
    }
    
    /**
     * Read allow attachments key and set up client appropriately.
     */
    private static final void initAllowAttachments(String value) {
        // Changes allowAttachments only for a non-null, parseable value.
        ImManager.debugLog("INIT allow_attachments: "+value);
        try
        {
            if (value != null) {
                ImManager.allowAttachments = StringUtility.getBoolean(value);
            }
        }
        catch (Exception e) {}
    }
    
    /**
     * This can only switch archiving on: a false or unparseable value leaves archiveEnabled as it
     * was.
     */
    private static final void initArchiveControl(String value) {
        ImManager.debugLog("INIT archive_control: "+value);
        try
        {
            if (value != null) {
                boolean isArchControl = StringUtility.getBoolean(value);
                if (isArchControl) {
                    ImManager.archiveEnabled = true;
                }
            }
        }
        catch (Exception e) {}
    }
    
    
    /**
     * Read Calendar alert keys and set up client appropriately.
     */
    private static final void initCalendarAlert(String value) {
        // Only a value that parses as false skips registration; null or an unparseable value falls
        // through and registers the reminder, so "calendar_alert=false" disables it while an
        // absent parameter enables it.
        try {
            if (value != null) {
                if (!StringUtility.getBoolean(value)) {
                    return;
                }
            }
        }
        catch (Exception e) {}
        
        MessengerBeanRegistry.registerBean(new CalendarReminder());

        ImManager.debugLog("Loaded Calendar reminder listener");
    }
    
    
    /**
     * Queue the rooms to join automatically.
     */
    private static final void initAutoJoin(String value) {
        // Splits on commas and queues each trimmed room name separately; an empty value yields no
        // tokens and queues nothing.
        ImManager.debugLog("INIT autojoin: "+value);
        StringTokenizer st = new StringTokenizer(value, ",");
        if (st != null) {
            LinkedList roomlist = new LinkedList();
            while (st.hasMoreTokens()) {
                RoomManager.addPendingName(st.nextToken().trim());
            }
        }
    }

    /**
     * Queue the users to invite automatically.
     */
    private static final void initAutoInvite(String value) {
        // Unlike autojoin, the names are collected and queued as one list, and only when at least
        // one was found; for example "alice, bob" queues the list [alice, bob].
        ImManager.debugLog("INIT autoinvite: "+value);
        StringTokenizer st = new StringTokenizer(value, ",");
        if (st != null) {
            LinkedList namelist = new LinkedList();
            while (st.hasMoreTokens()) {
                namelist.add(st.nextToken().trim());
            }
            if (!namelist.isEmpty()) {
                RoomManager.addPendingList(namelist);
            }
        }
    }

    /**
     *  Read locale and set up locale appropriately.
     */
    private static final void initLocale(String value) {
        // Splits on underscores into language, country and variant and makes the result the JVM
        // default, so bundles loaded afterwards follow it; "fr_CA" gives fr, CA and an empty
        // variant.
        ImManager.debugLog("INIT Locale: "+value);
        if (value == null) {
            return;
        }
        // StringTokenizer skips empty tokens, so "en__X" yields language en and country X rather
        // than an empty country with variant X.
        StringTokenizer st = new StringTokenizer(value, "_");
        String lang = "";
        String country = "";
        String var = "";
        if (st.hasMoreTokens()) {
            lang = st.nextToken();
        }
        if (st.hasMoreTokens()) {
            country = st.nextToken();
        }
        if (st.hasMoreTokens()) {
            var = st.nextToken();
        }
        Locale l = new Locale(lang, country, var);
        Locale.setDefault(l);
    }    
    
    /**
     * loads the resource bundles needed by the client.
     * This method can be used to reload the resource bundles
     * after changing locale
     */
    private static final void loadResourceBundles() {
        // Reassigns all three bundles, so calling this again after a locale change picks up the
        // new language for later lookups.
        communicatorBundle = new SafeResourceBundle("com.meltatra.im.client.swing.communicator.communicator");
        clientBundle = new SafeResourceBundle("com.meltatra.im.client.client");
        brandBundle = new SafeResourceBundle("com.sun.im.desktop.brand.brand", "com.sun.im.desktop.default.brand.brand");

        // The three cached strings are copied out of the bundles here, so they too reflect the
        // locale in force at the time of this call.
        version = brandBundle.getString("messenger.version");
        unknownText = clientBundle.getString("Unknown");
        
        noPrivilegeMessage = clientBundle.getString("You_do_not_have_the_proper_privilege");            
    }
    
    /**
     * Read force orientation and set up locale appropriately.
     */
    private static final void initForceOrientation(String value) {
        // Only "rtl" or "ltr", in any case, force an orientation; any other value leaves the
        // current one, and null returns before anything is logged.
        if (value == null)
            return;
        ImManager.debugLog("INIT force_orientation: "+value);
        ImManager.debugLog("DEBUG: iIM.initForceOrientation(): Orientation.isLeftToRight(): " + WindowUtil.isLeftToRight());
        if (value.equalsIgnoreCase("rtl")) {
            ImManager.debugLog("DEBUG: iIM.initForceOrientation(): forcing right to left");
            WindowUtil.setOrientation(ComponentOrientation.RIGHT_TO_LEFT);
        } else if (value.equalsIgnoreCase("ltr")) {
            ImManager.debugLog("DEBUG: iIM.initForceOrientation(): forcing left to right");
            WindowUtil.setOrientation(ComponentOrientation.LEFT_TO_RIGHT);
        }
        ImManager.debugLog("DEBUG: iIM.initForceOrientation(): Orientation.isLeftToRight(): " + WindowUtil.isLeftToRight());
    }
        
    /**
     * Shows the logon dialog, logging on automatically if requested.
     */
    public static final void startLogon(boolean autologon) {
        // The steps run in order: replace the dialog, attach help, then either try stored
        // credentials or show the empty logon form.
        ImManager.debugLog("startLogon()");
        if (logonFrame != null) {
            logonFrame.dispose();
            logonFrame = null;
        }
        
        // A fresh dialog is built on every call, and help is attached right away so the help
        // action works in both the auto and manual paths.
        logonFrame = new LoginDialog(autologon);
        HelpLauncher.initHelp(logonFrame, helpCodebase);
        
        
        if (autologon) {
            // the connecting view, with its Cancel, while the stored credentials are tried
            logonFrame.setVisible(true);
            // doConnect returns null on success and an error text on failure; the branch below
            // depends only on whether the text is null.
            String errString = logonFrame.doConnect(ImManager.settings);
            if (errString != null) {
                // When the secure flag was configured the user only sees a generic message, worded
                // for secure or normal mode, and the application exits rather than offering
                // another attempt.
                if (ImManager.secureConfigured) {
                    // Show a generic error and exit
                    logonFrame.setVisible(false);
                    
                    String loginFailuremessage;
                    if (ImManager.secure) {
                        loginFailuremessage = clientBundle.getString("login_failed_secure");
                    } else {
                        loginFailuremessage = clientBundle.getString("login_failed");
                    }
                    
                    JOptionPane.showMessageDialog(logonFrame, loginFailuremessage,
                    clientBundle.getString("login_failed_title"),JOptionPane.ERROR_MESSAGE);
                    exit();
                } else {
                    // Show the full error message and fall back to the logon dialog
                    JOptionPane.showMessageDialog(logonFrame, errString);
                    logonFrame.setVisible(false);
                    logonFrame.close(false);
                    logonFrame = new LoginDialog(false);
                    HelpLauncher.initHelp(logonFrame, helpCodebase);
                    logonFrame.showLogin();
                }
            } else {
                // The autoLoggedOn marker is set only when no secure setting was given.
                if (!ImManager.secureConfigured) {
                    ImManager.autoLoggedOn = true;
                }
                logonFrame.setVisible(false);
            }
        } else {
            logonFrame.showLogin();
        }
        // Reached on every path that does not exit, so the dialog's event-thread work starts
        // whether it is visible or hidden after a successful auto logon.
        logonFrame.runOnEventThread();
    }
    
    /**
     * Builds the logged-in client: it checks permissions and the connection, tears down any
     * earlier session, creates the main window and then one manager per permitted feature, and
     * finally hides the window given by the argument.
     */
    public static final void loadMessenger(int window) {
        ImManager.debugLog("loadiIM()");
        
        boolean okToLoadMain = false;
        // At least one of presence, watch list, alerts or news must be allowed; with all four off
        // the user is told there is nothing to load and exit is called.
        okToLoadMain = (ImManager.ALLOW_PRESENCE_ACCESS ||ImManager.watchListAllowed);
        okToLoadMain |= (ImManager.ALLOW_RECEIVE_ALERTS || ImManager.ALLOW_NEWS_ACCESS);
        
        if (!okToLoadMain) {
            JOptionPane.showMessageDialog(null,
            clientBundle.getString("no_access_to_functionality"),
            clientBundle.getString("no_access_to_functionality_title"),
            JOptionPane.ERROR_MESSAGE);
            exit();
        }
        
        // One more check here to make sure you are still logged in with connection
        if ( (ImManager.connectionFactory == null)
        || !ImManager.connectionFactory.isConnected()) {
            System.out.println("Could not load messenger - No connection to server");
            exit();
        }
        
        // The tray icon and open rooms of an earlier session are removed before disposeModules
        // clears the manager fields.
        if (buddyListManager != null) {
            buddyListManager.removeTrayIcon();
        }
        if (mainWindow != null) {
            // Closes all open rooms
            mainWindow.markLoggedOut();
        }
        
        disposeModules();
        
        mainWindow = new ChatFrame(logonFrame);
        
        mainWindow.init();
        
        // Start the message dispatcher
        messageManager = new NotificationHelper(mainWindow);
        messageManager.onStart();
        
        if (ImManager.ALLOW_CHAT) {
            ImManager.debugLog("iIM.loadNetLert(): Initialize chat");
            chatManager = new ChatManager(mainWindow);
        }
        // The buddy list is built when either presence access or a watch list is allowed, matching
        // the first condition of the permission check above.
        if (ImManager.ALLOW_PRESENCE_ACCESS || ImManager.watchListAllowed) {
            ImManager.debugLog("iIM.loadNetLert(): Initialize buddy list");
            buddyListManager = new BuddyListController(mainWindow);
            buddyListManager.init();
        }
        if (ImManager.ALLOW_NEWS_ACCESS) {
            ImManager.debugLog("iIM.loadNetLert(): Initialize news");
            newsManager = new TopicManager(mainWindow,logonFrame);
            newsManager.initialize();
            // Without presence access the news view is refreshed right away.
            if (!ImManager.ALLOW_PRESENCE_ACCESS)
                refreshNews();
        }
        
        if (ImManager.ALLOW_RECEIVE_POLLS) {
            ImManager.debugLog("iIM.loadNetLert(): Initialize poll");
            pollManager = new WindowLauncher(mainWindow);
            pollManager.onLogin();
        }
        
        // After hiding the window the registry is checked: with no frame open and alert-only mode
        // off, the process exits with status 1.
        mainWindow.hideWindow(window);
        // Exit if no frame could be opened and alert-only mode is off
        if (!WindowRegistry.hasOpenFrames() && !ImManager.allowAlertOnly) {
            System.out.println("No frame could be opened.  Exiting");
            ImManager.exitApplication(1);
        }
    }
    
    
    private static final void printExtraDebugUsage() {
        ImManager.debugLog(".... EXTRA DEBUG OPTIONS - THESE OPTIONS ARE SUBJECT TO CHANGE AND MAY NOT BE SUPPORTED.....");
        ImManager.debugLog("....Usage:   iIM -option1 [arg] -option2 [arg]");
        ImManager.debugLog("    -p propfile.name   Name of property file to use");
        ImManager.debugLog("    -nojni             do not load win32 dll");
        ImManager.debugLog("    -debug             Turn ON Debugging Print-Outs");
        ImManager.debugLog("    -chatbuffer size   Size of viewable Chat buffer (default 5000)");
        ImManager.debugLog("    -nothreadedsound   Turn Off Threaded Sound");
        ImManager.debugLog("    -nostrongsound     Turn Off New Strong Sound");
        ImManager.debugLog("    -nochatattach      Turn Off Ability to send Chat attachments");
        ImManager.debugLog("    -nomsgattach       Turn Off Ability to send Any attachments");
        ImManager.debugLog("    -maxfilesize size  Max file of sendable file in KB");
        ImManager.debugLog("    -jnifilename       name of jni library to load if different from clientjni");
        ImManager.debugLog("    -nopwencoding      turn off password encoding");
        ImManager.debugLog("    -autoclose         do not ask before closing client");
        ImManager.debugLog("    -workercount       # of worker threads to create");
        ImManager.debugLog("    -nosplash          turn of opening splash screen");
        ImManager.debugLog("    -usejnipath        include path when loading jni dll");
        ImManager.debugLog("    -splashurl         url of splash screen img");
        ImManager.debugLog("    -backgroundurl     url of background img");
        ImManager.debugLog("    -optimize          Optimize client by removing added view formatting");
        ImManager.debugLog("\n");
    }
    
    /**
     * returns the index of the last argument read
     */
    private static final int readArgument(int start, String[] args, ArgumentPair arg) {
        // Reads one option starting at args[start] into arg and returns the index of the last
        // element consumed; the caller's loop then adds one to move past it.
        ImManager.debugLog("Reading argument: "+args[start]);
        // check for an = assignment
        int equalsep = args[start].indexOf('=');
        // A key=value form is accepted only when '=' is after the first character, so "=x" is
        // treated as a bare key that takes the next element as its value.
        if (equalsep > 0) {
            // assignment found
            arg.key = args[start].substring(0, equalsep).trim();
            arg.value = args[start].substring(equalsep + 1).trim();
            ImManager.debugLog("    " + arg.key + " = " + arg.value);
            return start;
        }
        
        // a = not found
        if (args.length > start + 1) {
            // Without '=', the next element is the value; for args ["server=host", "uid", "bob"]
            // the first call returns 0, and the call at index 1 reads uid=bob and returns 2,
            // ending the loop.
            arg.key = args[start].trim();
            arg.value = args[start + 1].trim();
            ImManager.debugLog("    " + arg.key + " = " + arg.value);
            return start + 1;
        } else {
            // no value
            arg.key = null;
            arg.value = null;
            return start + 1;
        }
    }
    
    /**
     * Process command line arguments.
     */
    private static final void processArguments(String[] args) {
        // Starts as "true", so the calendar reminder is registered unless a calendar_alert
        // argument parses as false.
        String initCal = "true";
        
        ArgumentPair arg = new ArgumentPair();
        for (int i = 0; i < args.length; i++) {
            // readArgument may consume two elements, so it moves i itself and the for-loop step
            // then advances past the value.
            i = readArgument(i, args, arg);
            String key = arg.key;
            
            // A null key (a last key without a value) ends argument processing.
            if (key == null) {
                break;
            }
            // handle Extra debug options
            DebugOptions.handleOption(key, arg.value);
            
            
            if (key.equalsIgnoreCase("server") || key.equalsIgnoreCase("-server")) {
                ImManager.serverName = arg.value;
            } else if (key.equalsIgnoreCase("locale")) {
                initLocale(arg.value);
            } else if (key.equalsIgnoreCase("debug")) {
                initDebug(arg.value);
            } else if (key.equalsIgnoreCase("uid")) {
                ImManager.userId = arg.value;
            } else if (key.equalsIgnoreCase("domain")) {
                ImManager.defaultDomain = arg.value;
            } else if (key.equalsIgnoreCase("token")) {
                ImManager.sessionToken = arg.value;
            } else if (key.equalsIgnoreCase("secure")) {
                initSecure(arg.value);
            } else if (key.equalsIgnoreCase("usessl")) {
                initUseSsl(arg.value);
            } else if (key.equalsIgnoreCase("modchat_maxtableitems")) {
                // A non-numeric value makes Integer.parseInt throw NumberFormatException out of
                // this method and out of main.
                ImManager.moderatedChatMaxTableItems = Integer.parseInt(arg.value);
            } else if (key.equalsIgnoreCase("modchat_enable")) {
                initModeratedChat(arg.value);
            } else if (key.equalsIgnoreCase("modchat_showpostuser")) {
                initShowPostUser(arg.value);
            }  else if (key.equalsIgnoreCase("try_ldap_login")) {
                initTryLdap(arg.value);
            } else if (key.equalsIgnoreCase("allow_alert_only")) {
                initAllowAlertOnly(arg.value);
            } else if (key.equalsIgnoreCase("allow_alert_only")) {
                initAllowAlertOnly(arg.value);
            } else if (key.equalsIgnoreCase("mbean")) {
                MessengerBeanRegistry.setBeanClassNames(arg.value);
            } else if (key.equalsIgnoreCase("flavor")) {
                ImManager.setFlavor(arg.value);
            } else if (key.equalsIgnoreCase("allow_attachments")) {
                initAllowAttachments(arg.value);
            } else if (key.equalsIgnoreCase("archive_control")) {
                initArchiveControl(arg.value);
            } else if (key.equalsIgnoreCase("calendar_alert")) {
                initCal = arg.value;
            } else if (key.equalsIgnoreCase("autoinvite")) {
                initAutoInvite(arg.value);
            } else if (key.equalsIgnoreCase("autojoin")) {
                initAutoJoin(arg.value);
            } else if (key.equalsIgnoreCase("help_codebase")) {
                helpCodebase = arg.value;
            } else if (key.equalsIgnoreCase("force_orientation")) {
                initForceOrientation(arg.value);
            } else if (key.equalsIgnoreCase("gateway_url")) {
                ImManager.gatewayUrl = arg.value;
            }
        }
        
        // Bundles are loaded only after all arguments, so a locale argument anywhere on the line
        // takes effect for every localized string.
        loadResourceBundles();
        
        // Calendar registration is done once, after the loop, so the last calendar_alert value
        // given wins.
        initCalendarAlert(initCal);
    }
    
    /**
     * Reads the start-up parameters.
     */
    private static final void applyPreferences() {
        // Each parameter overwrites its ImManager field, so an absent parameter sets the field to
        // null; command-line values are not consulted in this path.
        ImManager.userId = ImManager.getParameterOrDefault("uid", null);
        ImManager.defaultDomain = ImManager.getParameterOrDefault("domain", null);
        ImManager.serverName = ImManager.getParameterOrDefault("server", null);
        if (ImManager.serverName == null) {
            // "-server" is accepted as a second name for the server parameter, the same pair
            // processArguments accepts.
            ImManager.serverName = ImManager.getParameterOrDefault("-server", null);
        }
        ImManager.sessionToken = ImManager.getParameterOrDefault("token", null);
        
        String tempValue;
        
        // Locale is applied before the bundles are loaded, for the same reason as in
        // processArguments.
        tempValue =  ImManager.getParameterOrDefault("locale", null);
        if (tempValue != null) {
            initLocale(tempValue);
        }
        loadResourceBundles();
        
        // These use "" as the default so the init methods receive a non-null string; an empty
        // string that makes getBoolean throw leaves the flags unchanged.
        initDebug(ImManager.getParameterOrDefault("debug", ""));
        initSecure(ImManager.getParameterOrDefault("secure", ""));
        initUseSsl(ImManager.getParameterOrDefault("usessl", ""));
        tempValue = ImManager.getParameterOrDefault("modchat_maxtableitems", null);
        if (tempValue != null) {
            // A non-numeric value makes Integer.parseInt throw NumberFormatException here.
            ImManager.moderatedChatMaxTableItems = Integer.parseInt(tempValue);
        }
        initModeratedChat(ImManager.getParameterOrDefault("modchat_enable", ""));
        initTryLdap(ImManager.getParameterOrDefault("try_ldap_login", ""));
        initShowPostUser(ImManager.getParameterOrDefault("modchat_showpostuser", ""));
        initAllowAlertOnly(ImManager.getParameterOrDefault("allow_alert_only", null));
        
        tempValue = ImManager.getParameterOrDefault("mbean", null);
        if (tempValue != null) {
            MessengerBeanRegistry.setBeanClassNames(tempValue);
        }
        
        tempValue =  ImManager.getParameterOrDefault("flavor", null);
        if (tempValue != null) {
            ImManager.setFlavor(tempValue);
        }
        
        tempValue =  ImManager.getParameterOrDefault("allow_attachments", null);
        if (tempValue != null) {
            initAllowAttachments(tempValue);
        }
        tempValue =  ImManager.getParameterOrDefault("archive_control", null);
        if (tempValue != null) {
            initArchiveControl(tempValue);
        }
        tempValue =  ImManager.getParameterOrDefault("calendar_alert", null);
        // Passed even when null, so an absent calendar_alert parameter still registers the
        // reminder.
        initCalendarAlert(tempValue);
        
        tempValue =  ImManager.getParameterOrDefault("autoinvite", null);
        if (tempValue != null) {
            initAutoInvite(tempValue);
        }
        
        tempValue =  ImManager.getParameterOrDefault("autojoin", null);
        if (tempValue != null) {
            initAutoJoin(tempValue);
        }
        
        helpCodebase =  ImManager.getParameterOrDefault("help_codebase", null);
        
        tempValue =  ImManager.getParameterOrDefault("force_orientation", "");
        initForceOrientation(tempValue);
        
        ImManager.gatewayUrl =  ImManager.getParameterOrDefault("gateway_url", null);
        
    }
    
    
    public static final void main(String[] args) {
        // Mac OS X: keep the grow box from intruding on the window
        System.setProperty("apple.mrj.application.growbox.intrudes", "false");
		// Arguments are processed first because they load the resource bundles that the log lines
		// and the Online status text below read.
		processArguments(args);
        ImManager.debugLog("Starting messenger...");
        long loadtime = System.currentTimeMillis();
		// Set after argument processing, so the settings file is loaded by startWithAutoLogon
		// without first applying host parameters.
		ImManager.appletMode = false;
        ImManager.debugLog("Messenger version: "+version);
        ImManager.debugLog("Protocol version:  "+TableColumns.getVersion());
        ImManager.debugLog("JRE version:       "+PlatformUtil.getJavaVersion());
        ImManager.debugLog("Operating System:  "+PlatformUtil.getOSName());
        if (PlatformUtil.is98() || PlatformUtil.is95()) {
            PlatformUtil.loadWinSock();
        }
        
        // Seeds the shared status state before logon, with the localized Online text as both
        // status and current status and no icon.
        state = 1;
        statusIcon = null;
        statusText = communicatorBundle.getString("Online");
        currentStatus = statusText;
        
        // Passing false lets only stored or supplied credentials trigger auto logon.
        startWithAutoLogon(false);
        
        printLoadTime(loadtime);
        
        runGarbageCollection();
    }
    
    /*
     * Load properties file normalized for each OS
     */
    private static final void loadProperties() {
        // Builds the path of the per-user properties file in a hidden directory under the home
        // directory, creating the directory if needed, and loads it into ImManager.settings.
        String propertyFile = "messenger.properties";
        
        if (PlatformUtil.isOS2()) {
            propertyFile = "messenger.prp";
        }
        try {
            File homeDir = new File(PlatformUtil.getHomeDir(), ".sunmsgr");
            if (!homeDir.exists()) {
                homeDir.mkdir();
            }
            // The directory is restricted to its owner with mode 0700 each time, since it holds
            // the settings file that may contain credentials.
            FileUtility.setFilePermissions(homeDir,"0700");
            ImManager.settingsFileName = (new File(homeDir,propertyFile)).toString();
            Properties props = ConfigStore.load(ImManager.settingsFileName);
            // A null result keeps whatever settings object was already in place.
            if (props != null) {
                ImManager.settings = props;
            }
        } catch (Exception e) {
            ImManager.settings = new Properties();
            ImManager.settingsFileName = null;
        }
    }
    
    /**
     * Logs the time elapsed since loadTime in milliseconds; a start of 1000 read at 1250 logs "<
     * 250 >".
     */
    public static final void printLoadTime(long loadTime) {
        StringBuffer sbuf = new StringBuffer(" \n TIME TO LOAD: < ");
        sbuf.append(System.currentTimeMillis() - loadTime);
        sbuf.append(" >\n");
        
        ImManager.debugLog(sbuf.toString());
        sbuf = null;
    }
    
    /**
     * Sets Swing Look and Feel.
     */
    public static final void setLookAndFeel() {
        
        // Set before any look and feel is chosen so the gap is in place whichever one ends up
        // applied.
        UIManager.put("Button.textIconGap", new Integer(0));
        
        String lf;
        
        // User property for this OS
        lf = ImManager.settings.getProperty("messenger.lookandfeel."+ PlatformUtil.getNoSpaceOSName());
        
        if (lf != null && ((lf = lf.trim()).length() > 0)) {
            try {
                LookAndFeelUtil.setLookAndFeel(lf);
                return;
            } catch (Exception e) {
                System.out.println("Failed to set look and feel: " + lf + " : " + e.toString());
            }
        }
        
        // Get generic
        lf = ImManager.settings.getProperty("messenger.lookandfeel");
        
        if (lf != null && ((lf = lf.trim()).length() > 0)) {
            try {
                LookAndFeelUtil.setLookAndFeel(lf);
                return;
            } catch (Exception e) {
                System.out.println("Failed to set look and feel: " + lf + " : " + e.toString());
            }
        }
        
        // Get properties from brand
        lf = brandBundle.getString("messenger.lookandfeel."+ PlatformUtil.getNoSpaceOSName());
        
        if (lf != null && ((lf = lf.trim()).length() > 0)) {
            try {
                LookAndFeelUtil.setLookAndFeel(lf);
                return;
            } catch (Exception e) {
                System.out.println("Failed to set look and feel: " + lf + " : " + e.toString());
            }
        }
        
        // Get generic
        lf = brandBundle.getString("messenger.lookandfeel");
        
        if (lf != null && ((lf = lf.trim()).length() > 0)) {
            try {
                LookAndFeelUtil.setLookAndFeel(lf);
                return;
            } catch (Exception e) {
                System.out.println("Failed to set look and feel: " + lf + " : " + e.toString());
            }
        }
        
        // Fall back to the platform default
        if (PlatformUtil.isSun()) {
            LookAndFeelUtil.applySunDefault();
        } else {
            LookAndFeelUtil.applyDefault();
        }
    }
    
    
    /**
     * Requests pending finalizers and a collection; both calls are hints the JVM may act on later
     * or not at all.
     */
    public static final void runGarbageCollection() {
        System.runFinalization();
        System.gc();
    }
    
    /**
     * The forwarding methods from here on share one rule: each calls its manager only when that
     * manager exists, and otherwise does nothing or returns false or null.
     */
    public static final void setBuddyListVisible(boolean add){
        if (buddyListManager != null){
            buddyListManager.showBuddyList(add);
        }
    }
    
    public static final void refreshBuddyList(){
        if (buddyListManager != null){
            buddyListManager.refresh();
        }
    }
    
    /**
     * Returns whatever buddyListManager.addRoom reports, and false when there is no buddy list.
     */
    public static final boolean isBuddyPresent(String domain, String uid, int type, boolean showProgress){
        if (buddyListManager != null){
            return buddyListManager.addRoom(domain, uid, type, showProgress);
        }
        return false;
    }
    
    public static final void clearBuddyList() {
        if (buddyListManager != null){
            buddyListManager.scheduleUpdate();
        }
    }
    
    public static final void sendBuddyMessage(String[] names, String msg) {
        if (buddyListManager != null){
            buddyListManager.updatePresence(names, msg);
        }
    }
    
    public static final void setBuddyListEnabled(boolean firstTimeOnly) {
        if (buddyListManager != null){
            buddyListManager.showBuddyList(firstTimeOnly);
        }
    }
    
    /**
     * Sorts every member of all buddy groups; the cast requires the sorted array to have been
     * created as an iIMPrincipal array.
     */
    public static final iIMPrincipal[] getPrincipals() {
        Object[] vec = BuddyGroups.getAllMembers();
        return (iIMPrincipal[])StringUtility.sort(vec);
    }
    
    public static final void onConnectionLost() {
        if (buddyListManager != null){
            buddyListManager.refreshWindow();
        }
        if (chatManager != null){
            // Two notices are passed to the chat manager in this order: first that the connection
            // was lost, then that the chat session is no longer active.
            chatManager.refreshRoom(clientBundle.getString("Messenger_has_lost_connection"));
            chatManager.refreshRoom(clientBundle.getString("Chat_session_not_active"));
        }
    }
    
    /**
     * Refresh the buddy list.
     */
    public static final void refreshBuddyStatus(){
        if (buddyListManager != null){
            buddyListManager.revertStatus();
        }
    }
    
    public static final void clearBuddyStatus(){
        if (buddyListManager != null){
            buddyListManager.removeTrayIcon();
        }
    }
    
   /**
    * Clear all news topics.
    */
   public static final void clearNews() {
       if (newsManager != null){
           newsManager.showTopicDialog();
       }
   }
   
   /**
    * Passes the enabled flag to the news manager, if one exists.
    */
   public static final void setNewsEnabled(boolean enable) {
       if (newsManager != null){
           newsManager.updateViews(enable);
       }
   }
   
   /**
    * Shows a topic.
    */
   public static final void showTopic(Topic topic) {
       if (newsManager != null){
           newsManager.connectIfRemote(topic);
       }
   }
   
   /**
    * Hides a topic.
    */
   public static final void hideTopic(Topic topic) {
       if (newsManager != null){
           newsManager.removeDestination(topic);
       }
   }
   
   /**
    * Adds and shows a news item.
    */
   public static final void addNewsItem(String text, int icon, String author) {
       // Although the call is static on TopicManager, it is made only while a news manager
       // instance exists.
       if (iIM.newsManager != null){
           TopicManager.notifyListeners(text, icon, author);
       }
   }
   
   /**
    * Removes a news item.
    */
   public static final void removeNewsItem(TopicView item) {
       if (newsManager != null){
           TopicManager.removeListener(item);
       }
   }
   
   /**
    * Refreshes a topic.
    */
   public static final void refreshTopic(Topic topic) {
       if (newsManager != null){
           newsManager.removeTopic(topic);
       }
   }
   
   /**
    * Refresh the news.
    */
   public static final void refreshNews() {
       if (newsManager != null){
           newsManager.showTopicView();
       }
   }

   /**
    * Reload the news.
    */
   public static final void reloadNews() {
       if (newsManager != null){
           newsManager.showTopicList();
       }
   }

   /**
    * check if there is such news item existing
    */

   public static final boolean hasNewsItem(String from, String body, int ntype) {
       if (iIM.newsManager != null){
           return iIM.newsManager.addTopic(from, body, ntype);
       }
       return false;
   }

   /**
    * clear News List
    */
   public static final void clearNewsList() {
       if (newsManager != null){
           TopicManager.scheduleRefresh();
   }
       
   }

   /**
    * Queues message to be delivered
    */
   public static final void deliverMessage(Message msg) {
       // Forwarded to NotificationHelper's static method only while a dispatcher instance exists,
       // so messages are dropped before loadMessenger and after disposeModules.
       if (messageManager != null){
           NotificationHelper.sendMessage(msg);
       }
   }

   /**
    * Similar to above method except accepts Vector arguments.
    */

    public static final void deliverMessages(Vector v, Vector u, int type) {
        if (messageManager != null){
            NotificationHelper.sendMessageToDestinations(v, u, type);
        }
    }
    
    /**
     * Handles a change in the user list.
     * This is a convience method which converts the arrays into Vectors
     */
        
    public static final void deliverPrincipalUpdate(iIMPrincipal[] wl, iIMPrincipal[] bl, int mt)
    {  
        // Copies each array into a Vector of the same size in order; a null array stays a null
        // Vector rather than an empty one.
        Vector watchList = null;
        Vector buddyList = null;
        
        if (wl != null)
        {
            watchList = new Vector(wl.length);
            for (int i=0; i<wl.length; i++) {
                watchList.addElement(wl[i]);
            }
        }
        if (bl != null)
        {
            buddyList = new Vector(bl.length);
            for (int i=0; i<bl.length; i++)
            {
                buddyList.addElement(bl[i]);
            }
        }
        // Delivery happens when either list is given.
        if (watchList != null || buddyList != null) {
            deliverMessages(watchList, buddyList, mt);
        }
    }
                            
    public static final void updatePoll(Vector qvec, Vector pvec) {
        if (pollManager != null){
            pollManager.showChoiceDialog(qvec, pvec);
        }
    }
    
    public static final void updateChatPrincipals(iIMPrincipal[] allPrincipals) {
        if (chatManager != null){
            chatManager.startNewChat(allPrincipals);
        }
    }
    
    public static final void updateChatRoom(Room u) {
        if (chatManager != null){
            chatManager.enterRoom(u);
        }
    }
    
    public static final RoomView getChatSession(String userid) {
        if (chatManager != null){
            return chatManager.findChatByUid(userid);
        }
        return null;
    }
    
    public static final void queueRoomMessage(Room map, QueueMsg msg) {
        if (chatManager != null){
            ChatManager.showInvitation(map, msg);
        }
    }

    /**
     * Queues a request with the chat manager.
     */
    
    public static final void queueMessage(QueueMsg q) {
        if (chatManager != null){
            chatManager.handleModeratedMsg(q);
    }
        
    }

    public static final void setMainWindowState(int status) {
        // Requires loadMessenger to have run, since mainWindow is used without a null check and a
        // NullPointerException follows otherwise.
        mainWindow.showWindow(status);
    }
    
    
    public static final void setMainWindowRoom(int status, Room room) {
        mainWindow.showRoomWindow(status, room);
    }
    
    /**
     * Repaints the main window.
     */
    public static final void refreshMainWindow() {
        mainWindow.doNothing();
    }
    
    
    /**
     * Clears the main window.
     */
    public static final void clearMainWindow() {
        mainWindow.doNothing();
        
    }
    /**
     * Add user
     */
    public static final void addUser(iIMUser user)
    {
        ChatFrame.showSettings(user);
    }

    /**
     *
     * call the configuration handler to apply property configuration.
     */
    public static final void applyServerConfig() {
        // Reapplies the user's server-side settings: the tray icon is removed first and then shown
        // or hidden per the new config, alerts are switched, and the news view and windows
        // refresh.
        Properties userconfig = ClientPolicy.getUserSettings();
        iIM.clearBuddyStatus();
        if (buddyListManager != null) {
            buddyListManager.setTrayIconVisible(ConfigStore.isUseTray(userconfig));
        }
        MessageStore.setAlertsEnabled(ConfigStore.isTopicAlertChannel(userconfig));
        // The news view reads the rotate setting from the live settings, which now hold it.
        if (newsManager != null) {
            newsManager.refreshTopicView();
        }
        TopicManager.notifyListeners(MessageStore.DEFAULT_CHANNEL, 5, null);
        WindowRegistry.refresh();
    }
    
    public static final void scheduleLoadTimeReport(long loadTime) {
        // Defers the load-time report to the Swing event thread, so it runs after the events
        // already queued.
        SwingUtilities.invokeLater(new LoadTimeTask(loadTime));
    }
    
    /**
     * Asks whether the application may exit.
     */
    public static final boolean confirmExit(Frame parent) {
        // A registry veto always wins; when auto-close is set or there is no parent frame, exit is
        // allowed without asking.
        if (!WindowRegistry.exitAllowed) {
            return false;
        }
        if (!WindowRegistry.autoClose && parent != null) {
            int result =
            JOptionPane.showConfirmDialog(parent,
            clientBundle.getString("Are_you_sure_you_want_to_exit"),
            clientBundle.getString("Exit"),
            JOptionPane.YES_NO_OPTION);
            // showConfirmDialog returns 0 for Yes; No or closing the dialog returns another value
            // and refuses the exit.
            if (result != 0) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Shuts each manager down and sets its field to null, so the forwarding methods become no-ops
     * and a second call finds nothing to release.
     */
    private static final void disposeModules() {
        if (chatManager != null) {
            chatManager.closeAll();
            chatManager = null;
        }
        if (buddyListManager != null) {
            buddyListManager.shutdown();
            buddyListManager = null;
        }
        if (newsManager != null) {
            newsManager.closeTopicView();
            newsManager = null;
        }
        if (messageManager != null) {
            messageManager.onStop();
            messageManager = null;
        }
        if (pollManager != null) {
            pollManager.onLogout();
            pollManager = null;
        }
    }
    /**
     * exit from main prog
     */
    public static final void exit() {
        // Passing no parent skips both the offline-status prompt and any frame-based dialog.
        exitApp(null);
    }

    /**
     * Sets the offline status, releases the modules and exits.
     */
    public static final void exitApp(Frame parent) {
        // Publishes an offline status before anything is released, while the connection is
        // presumably still usable; with a parent and the prompt setting on, the user may type a
        // text, and an empty or cancelled entry falls back to the localized Offline text.
        if (ImManager.ALLOW_PRESENCE_CHANGES) {
            if (parent != null && ConfigStore.isOffSetstat(ClientPolicy.getUserSettings())) {
                ImManager.debugLog("   DEBUG: SET STATUS ");
                String statustext;
                if ((statustext =
                JOptionPane.showInputDialog(
                parent,
                clientBundle.getString("Enter_Your_Offline_Status"))) != null
                && !(statustext.equals(""))) {
                    UserStatusManager.setServerStatus(ClientPolicy.getCurrentUser(),
                    new UserStatus(2, statustext, 1));
                } else {
                    UserStatusManager.setServerStatus(ClientPolicy.getCurrentUser(),
                    new UserStatus(2,clientBundle.getString("Offline"), 1));
                }
            } else {
                UserStatusManager.setServerStatus(ClientPolicy.getCurrentUser(),
                new UserStatus(2, clientBundle.getString("Offline"), 1));
            }
        }
        // Managers are released before the applet settings are saved and services stopped, then
        // the background task and logon dialog are closed, and finally the process ends with
        // status 0.
        disposeModules();
        if (ImManager.appletMode) {
            ImManager.saveUserSettings(false, true);
            
            ImManager.shutdownServices();
        }
        if (ImManager.backgroundTask != null){
            ImManager.backgroundTask.stop();
            ImManager.backgroundTask = null;
        }
        if (logonFrame != null) {
            logonFrame.close(false);
            logonFrame = null;
        }
        ImManager.exitApplication(0);
    }
    
    public static final BuddyListController getBuddyListManager(){
        return buddyListManager;
    }
    
    public static final TopicManager getNewsManager(){
        return newsManager;
    }
    
    /**
     * Gets the current state (offline, online, etc).
     */
    public static final int getState() {
        // Holds 1 after main runs; before that, or if main is not the entry point, it is 0 until
        // setState is called.
        return state;
    }
    
    /**
     * Gets the text of the current status
     */
    public static final String getStatusText() {
        return statusText;
    }
    
    /**
     * Gets the status icon
     */
    public static final ImageIcon getStatusIcon() {
        return statusIcon;
    }
    
    public static final String getCurrentStatus() {
        return currentStatus;
    }
    
    /**
     * Sets the current state (offline, online, etc).
     */
    public static final void setState( int _state ) {
        // Stores the value as given; this class applies no range check.
        state = _state;
    }
    
    /**
     * Sets the text of the current status
     */
    public static final void setStatusText(String _statusText) {
        statusText = _statusText;
    }
    
    public static final void setStatusIcon(ImageIcon _statusIcon) {
        statusIcon = _statusIcon;
    }
    
    public static final void setCurrentStatus(String _currentStatus) {
        currentStatus = _currentStatus;
    }
}
