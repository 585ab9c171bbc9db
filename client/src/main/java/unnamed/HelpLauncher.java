/*
 * Opens help pages in a browser window. A key maps to a relative path through help.properties,
 * which is loaded from the classpath. That path is joined to a base URL, which is either passed to
 * initHelp or derived on first use from the applet or Web Start code base plus the default locale.
 * All state is static, so initHelp must run before showHelp; otherwise the property table is empty
 * and showHelp returns without opening anything.
 */
package unnamed;

import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.Properties;

public class HelpLauncher extends ImManager {

    public static final String GET_START = "getstart";
    public static final String LOGON = "logon";
    public static final String MAIN_VIEW = "mainview";
    public static final String CHAT = "chat";
    public static final String MOD_CHAT = "modchat";
    public static final String SEND_ALERT_PUBLISH_TOPIC = "sendalert_publishtopic";
    public static final String RECEIVE_ALERT = "receivealert";
    public static final String POLL_USER = "polluser";
    public static final String USER_SETTINGS = "usersettings";
    public static final String CREATE_ROOM = "createroom";
    public static final String USER_SEARCH = "usersearch";
    public static final String RECIPIENTS = "recipients";
    public static final String SELECT_CONTACTS = "selectcontacts";
    public static final String ADD_NEW_CONTACT = "addnewcontact";
    public static final String SUBSCRIBE_ROOM = "subscriberoom";
    public static final String VIEW_TOPICS = "viewtopics";
    public static final String TOPIC_SUBSCRIPTIONS = "topicsubscriptions";
    public static final String ROOM_TOPIC_ADMIN = "room_topicadmin";
    public static final String TOPIC_MANAGEMENT = "topicmanagement";
    /**
     * These two constants have the same values as ROOM_TOPIC_ADMIN and CREATE_ROOM, so each pair
     * opens the same page.
     */
    public static final String ROOM_TOPIC_ADMIN_2 = "room_topicadmin";
    public static final String CREATE_ROOM_2 = "createroom";
    public static final String USER_LIST = "userlist";
    public static final String STATUS_ALERT = "statusalert";
    public static final String POLL_FROM = "pollfrom";

    private static Properties helpProps = new Properties();
    private static String helpBase = null;
    private static String helpRoot = null;

    // set the properties for help pages
    public static final void initHelp(Object obj, String serverAddress) {
        loadHelpProperties(obj);
        // A null address keeps any base that was already set, so the code-base default can still
        // apply later.
        if (serverAddress != null)
            helpBase = serverAddress;

    }

    private static final void resolveDefaultBase() {

        URL base = null;

        if (appletMode)
            base = applet.getCodeBase();
        else
            base = WebStartUtil.getCodeBase();
        if (base == null)
            return;

        // A code base and locale en_US give the code base, a slash, "en_US" and a trailing slash.
        helpBase = base.toString() + "/"
                + Locale.getDefault().toString() + "/";
        ImManager.debugLog("using default help codebase: " + helpBase);
    }

    public static final void loadHelpProperties(Object r) {

        try {
            URL url = r.getClass().getResource(
                    "/com/meltatra/im/client/help/help.properties");
            System.out.println(url);
            // A missing resource makes getResource return null, so the NullPointerException is
            // caught like any read failure and the table is left empty or partly loaded.
            InputStream s = (InputStream) url.getContent();
            helpProps.load(s);
            s.close();
        } catch (Exception ex) {
            System.out.println(ex);
        }
        ImManager.debugLog("... GOT HELP PROPS ... " + helpProps);

        return;
    }

    public static final void showHelp(String key) {

        String path = (String) helpProps.get(key);
        ImManager.debugLog("showHelp key=" + key + " path=" + path);
        // A key with no entry in the properties returns quietly, with only the debug log.
        if (path == null)
            return;

        // The default base is resolved lazily, only when no base is set; with no code base the
        // base stays null and nothing opens.
        if (helpBase == null)
            resolveDefaultBase();
        if (helpBase == null)
            return;

        try {
            // The default base already ends in "/", so the joined path contains a double slash
            // there.
            String fullPath = helpBase + "/" + path;
            ImManager.debugLog("Showing Help page: " + fullPath);
            ImManager.openLinkInTarget(fullPath, "_blank");
        } catch (Exception ex) {
            System.out.println(ex);
        }
    }
}
