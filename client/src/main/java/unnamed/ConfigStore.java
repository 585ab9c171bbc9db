/*
 * Maps the client's settings onto string keys grouped by area (login, chat, contact list window,
 * alerts, sounds, archive, topics). Each public accessor passes its key and default to the private
 * typed readers and writers at the end of the class. Every private reader goes through getString
 * and falls back to its default when parsing fails; every writer goes through setString, which
 * drops the key on null. Window positions can be cascaded by a slot number, keepOnScreen clamps a
 * position to the screen, and saving filters the entries and then runs at once or is queued on
 * ImManager.worker.
 */
package unnamed;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * Typed access to the user settings, and loading and saving of the start-up properties file.
 * Every getter takes the Properties to read (null reads as empty) and gives a default for a
 * missing or malformed value; every setter writes into the Properties given (null is ignored).
 * Colors are stored as "rrggbb", points as "x,y" and sizes as "width,height".
 */
public final class ConfigStore {
    // start-up properties (messenger.properties)
    private static final String USER = "net.user";
    /**
     * Singled out by savePropertiesNow: it is written only when keepPassword is true, even when
     * keepAll is set.
     */
    private static final String PASSWORD = "net.password";
    /**
     * Also the prefix of the numbered alternates that getNmsServers reads: net.nms0, net.nms1 and
     * so on.
     */
    private static final String SERVER = "net.nms";

    // chat
    private static final String CHAT_TAB = "chat.tabbed";
    private static final String CHAT_ENTER_SEND = "chat.entersend";
    private static final String CHAT_FONT_COLOR = "chat.font.color";
    private static final String CHAT_FONT_SIZE = "chat.font.size";
    private static final String CHAT_POS = "chat.pos";

    // communicator (contact list window)
    private static final String COMM_FONT_COLOR = "comm.font.color";
    private static final String COMM_FONT_SIZE = "comm.font.size";
    private static final String COMM_HIDE_MINIMIZED = "comm.hidewhenminimized";
    private static final String COMM_STARTUP_SHOW = "comm.startup.show";
    private static final String COMM_USE_TRAY = "comm.tray";
    private static final String COMM_OFFLINE_PROMPT = "comm.offline.prompt";
    private static final String COMM_STATUS_WINDOW = "comm.statuswindow";
    private static final String COMM_USER_ACTION = "comm.useraction";
    private static final String COMM_TOOLBAR = "comm.toolbar";
    private static final String COMM_STATUSBAR = "comm.statusbar";
    private static final String COMM_STATUSBAR_TOP = "comm.statusbar.ontop";
    private static final String COMM_ONLINE_ONLY = "comm.onlineonly";
    private static final String COMM_ON_TOP = "comm.ontop";
    private static final String COMM_SIZE = "comm.size";
    private static final String COMM_LOCATION = "comm.location";
    private static final String CLIENT_IDLE_WAIT = "client.idlewait";
    /**
     * A prefix: the slot index is appended, so slot 2 is stored under status.custom.2.
     */
    private static final String CUSTOM_STATUS = "status.custom.";
    private static final String FIRST_TIME_IN = "client.firsttime";
    private static final String CONF_ACCESS = "client.settings.access";
    private static final String CONF_POS = "settings.pos";
    private static final String CACHE_DELETE = "cache.delete";
    private static final String MAX_KEEP_DAYS = "cache.keepdays";

    // alerts
    private static final String ALERT_POS = "alert.pos";
    private static final String ALERT_MINIMIZE = "alert.minimize";
    private static final String ALERT_ON_TOP = "alert.ontop";
    private static final String ALERT_DELIVERY_STATUS = "alert.deliverystatus";
    private static final String ALERT_OFFLINE_DELIVER = "alert.offlinedeliver";
    private static final String FORWARD_EMAIL = "alert.forward.email";
    private static final String FORWARD_EMAIL_ADDR = "alert.forward.email.address";
    private static final String FORWARD_PAGER = "alert.forward.pager";
    private static final String FORWARD_PAGER_ADDR = "alert.forward.pager.address";
    private static final String ADDMSG_POS = "addmsg.pos";
    private static final String CALENDAR = "calendar.reminder";

    // sounds
    private static final String SOUND_ON = "sound.on";
    private static final String SOUND_ALERT = "sound.alert";
    private static final String SOUND_NEWS = "sound.news";
    private static final String SOUND_RECEIVE = "sound.receive";
    private static final String SOUND_SEND = "sound.send";
    private static final String SOUND_STATUS = "sound.status";

    // archive
    private static final String ARCHIVE_OPTIONS = "archive.options";

    // topics (news)
    private static final String TOPIC_ALERT_CHANNEL = "topic.alertchannel";
    private static final String TOPIC_HIDE_TAB = "topic.hidetab";
    private static final String TOPIC_HIDE_TOOL = "topic.hidetool";
    private static final String TOPIC_LOCK_CLOSE = "topic.lockclose";
    private static final String TOPIC_LOCK_RESIZE = "topic.lockresize";
    private static final String TOPIC_NEW_ALERT = "topic.newalert";
    private static final String TOPIC_ON_TOP = "topic.ontop";
    private static final String TOPIC_ROTATE = "topic.rotate";
    private static final String TOPIC_SCROLL = "topic.scroll";
    private static final String TOPIC_SCROLL_INTERVAL = "topic.scroll.interval";
    private static final String TOPIC_POS = "topic.pos";
    private static final String TOPIC_SIZE = "topic.size";
    private static final String TOPIC_TAB_POS = "topic.tabpos";
    private static final String TOPIC_STARTUP_SHOW = "topic.startup.show";

    /**
     * Only reported through getMaxCustomStatuses; getCustomStatus and setCustomStatus take any
     * index they are given.
     */
    private static final int MAX_CUSTOM_STATUSES = 5;
    private static final String STATUS_SEPARATOR = ":";

    /** Offset between windows opened one after another (slot n is n steps down and right). */
    private static final int CASCADE = 20;

    /**
     * Shared default for every stored position. getPoint returns a copy of it, so a caller that
     * moves the result leaves this constant unchanged.
     */
    private static final Point DEFAULT_POS = new Point(100, 100);

    private ConfigStore() {
    }

    // ---- start-up properties file

    /** The properties stored at path; null when there is no such file. */
    public static final Properties load(String path) throws IOException {
        File f = new File(path);
        // isFile is false for a directory as well as for a missing path, so both give null rather
        // than an exception.
        if (!f.isFile()) {
            return null;
        }
        Properties p = new Properties();
        InputStream in = new FileInputStream(f);
        // The stream is closed in finally, so a malformed file still releases it, while the
        // exception from load reaches the caller.
        try {
            p.load(in);
        } finally {
            in.close();
        }
        return p;
    }

    /**
     * Writes the properties to path (nothing without a path). Without keepPassword the password
     * is left out; without keepAll only the login entries (net.*) are written.
     */
    public static final void savePropertiesNow(Properties p, String path, boolean keepPassword, boolean keepAll) {
        // A null Properties or a null path makes the call a no-op with no error.
        if (p == null || path == null) {
            return;
        }
        Properties out = new Properties();
        // Each key is cast to String, so a non-String key put into p through the Hashtable methods
        // would throw ClassCastException here.
        for (Enumeration e = p.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            // Example: with keepAll and keepPassword both false, net.user and net.nms are written,
            // while net.password and chat.tabbed are left out. With keepAll true and keepPassword
            // false, everything except net.password is written.
            if ((keepAll || key.startsWith("net.")) && (keepPassword || !key.equals(PASSWORD))) {
                out.put(key, p.get(key));
            }
        }
        OutputStream os = null;
        try {
            os = new FileOutputStream(path);
            out.store(os, null);
        } catch (IOException e) {
            // A failure to open or write the file is only printed to standard output, so the
            // caller gets no sign that nothing was saved.
            System.out.println("ConfigStore.savePropertiesNow(): " + path + ": " + e);
        } finally {
            // Closing is attempted whenever the stream was opened, and an error while closing is
            // ignored.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /** As savePropertiesNow, done on ImManager.worker (at once when there is none yet). */
    public static final void scheduleSaveProperties(Properties p, String path, boolean keepPassword, boolean keepAll) {
        // The task carries the same four arguments. Which thread writes the file depends only on
        // whether ImManager.worker exists at this moment.
        SavePropertiesTask task = new SavePropertiesTask(p, path, keepPassword, keepAll);
        if (ImManager.worker != null) {
            ImManager.worker.addRunnable(task);
        } else {
            // With no worker yet, the file is written synchronously on the calling thread, so this
            // call then blocks on file I/O.
            task.run();
        }
    }

    public static final String getUser(Properties p, String defaultUser) {
        return getString(p, USER, defaultUser);
    }

    public static final void setUser(Properties p, String user) {
        setString(p, USER, user);
    }

    public static final void setPassword(Properties p, String password) {
        setString(p, PASSWORD, password);
    }

    /** The known servers: the current one (net.nms) first, then net.nms0, net.nms1 ..., once each. */
    public static final Vector getNmsServers(Properties p) {
        Vector servers = new Vector();
        // The current server is added first, so it leads the list even when it reappears among the
        // numbered entries.
        addServer(servers, getString(p, SERVER, null));
        // The loop stops at the first missing index. Example: net.nms=a, net.nms0=b, net.nms1=a
        // and net.nms3=c give [a, b]; the repeated a is skipped, and net.nms3 is never read
        // because net.nms2 is absent.
        for (int i = 0; p != null && p.getProperty(SERVER + i) != null; i++) {
            addServer(servers, p.getProperty(SERVER + i));
        }
        return servers;
    }

    private static void addServer(Vector servers, String s) {
        // Values are trimmed before both the duplicate check and the insert, so a padded and an
        // unpadded name count as one. Null or blank values are skipped.
        if (s != null && s.trim().length() > 0 && !servers.contains(s.trim())) {
            servers.addElement(s.trim());
        }
    }

    // ---- chat

    public static final boolean isChatTab(Properties p) {
        return getBoolean(p, CHAT_TAB, true);
    }

    public static final void setChatTab(Properties p, boolean b) {
        setBoolean(p, CHAT_TAB, b);
    }

    public static final boolean isChatEnterSend(Properties p) {
        return getBoolean(p, CHAT_ENTER_SEND, true);
    }

    public static final void setChatEnterSend(Properties p, boolean b) {
        setBoolean(p, CHAT_ENTER_SEND, b);
    }

    public static final Color getChatFontColor(Properties p) {
        return getColor(p, CHAT_FONT_COLOR, Color.black);
    }

    public static final void setChatFontColor(Properties p, Color c) {
        setColor(p, CHAT_FONT_COLOR, c);
    }

    public static final int getChatFontSize(Properties p) {
        // setChatFontSize stores the caller's raw string, so a value such as 12pt does not parse
        // and reads back as 12.
        return getInt(p, CHAT_FONT_SIZE, 12);
    }

    public static final void setChatFontSize(Properties p, String size) {
        setString(p, CHAT_FONT_SIZE, size);
    }

    /** Where the chat window opened slot-th goes (slot 0 is the stored position). */
    public static final Point getChatPos(Properties p, int slot) {
        // Example: a stored chat.pos of 100,100 and slot 2 give 140,140. A missing or malformed
        // entry starts from DEFAULT_POS.
        return cascade(getPoint(p, CHAT_POS, DEFAULT_POS), slot);
    }

    public static final void setChatPos(Properties p, Point pos) {
        setPoint(p, CHAT_POS, pos);
    }

    // ---- communicator

    public static final Color getCommFontColor(Properties p) {
        return getColor(p, COMM_FONT_COLOR, Color.black);
    }

    public static final void setCommFontColor(Properties p, Color c) {
        setColor(p, COMM_FONT_COLOR, c);
    }

    public static final int getCommFontSize(Properties p) {
        return getInt(p, COMM_FONT_SIZE, 12);
    }

    public static final void setCommFontSize(Properties p, String size) {
        setString(p, COMM_FONT_SIZE, size);
    }

    public static final boolean isCommHideWhenMinimized(Properties p) {
        return getBoolean(p, COMM_HIDE_MINIMIZED, false);
    }

    public static final void setCommHideWhenMinimized(Properties p, boolean b) {
        setBoolean(p, COMM_HIDE_MINIMIZED, b);
    }

    public static final boolean isStartupShowComm(Properties p) {
        return getBoolean(p, COMM_STARTUP_SHOW, true);
    }

    public static final void setStartupShowComm(Properties p, boolean b) {
        setBoolean(p, COMM_STARTUP_SHOW, b);
    }

    public static final boolean isUseTray(Properties p) {
        return getBoolean(p, COMM_USE_TRAY, true);
    }

    public static final void setUseTray(Properties p, boolean b) {
        setBoolean(p, COMM_USE_TRAY, b);
    }

    /** Whether signing off asks for the offline status text. */
    public static final boolean isOffSetstat(Properties p) {
        return getBoolean(p, COMM_OFFLINE_PROMPT, false);
    }

    public static final void setOffSetstat(Properties p, boolean b) {
        setBoolean(p, COMM_OFFLINE_PROMPT, b);
    }

    /** How contacts' status changes are shown: 0 not at all, 1 always, 2 while the window is hidden. */
    public static final int getShowStatWin(Properties p) {
        // The stored number is returned without a range check; an unreadable value gives 0.
        return getInt(p, COMM_STATUS_WINDOW, 0);
    }

    public static final void setShowStatWin(Properties p, int mode) {
        setInt(p, COMM_STATUS_WINDOW, mode);
    }

    /** What a double click on a contact does: 1 sends an alert, anything else starts a chat. */
    public static final int getUserActionMode(Properties p) {
        return getInt(p, COMM_USER_ACTION, 0);
    }

    public static final boolean isToolbarVisible(Properties p) {
        return getBoolean(p, COMM_TOOLBAR, true);
    }

    public static final void setToolbarVisible(Properties p, boolean b) {
        setBoolean(p, COMM_TOOLBAR, b);
    }

    public static final boolean isStatusBarVisible(Properties p) {
        return getBoolean(p, COMM_STATUSBAR, true);
    }

    public static final void setStatusBarVisible(Properties p, boolean b) {
        setBoolean(p, COMM_STATUSBAR, b);
    }

    public static final boolean isStatusBarOnTop(Properties p) {
        return getBoolean(p, COMM_STATUSBAR_TOP, false);
    }

    public static final void setStatusBarOnTop(Properties p, boolean b) {
        setBoolean(p, COMM_STATUSBAR_TOP, b);
    }

    public static final boolean isShowOnlineOnly(Properties p) {
        return getBoolean(p, COMM_ONLINE_ONLY, false);
    }

    public static final void setShowOnlineOnly(Properties p, boolean b) {
        setBoolean(p, COMM_ONLINE_ONLY, b);
    }

    public static final boolean isAlwaysOnTop(Properties p) {
        return getBoolean(p, COMM_ON_TOP, false);
    }

    public static final Dimension getWindowSize(Properties p) {
        // The default is 208 by 376 when comm.size is missing or lacks a parsable width,height
        // pair. Each call returns a new Dimension.
        return getDimension(p, COMM_SIZE, new Dimension(208, 376));
    }

    public static final void setWindowSize(Properties p, Dimension d) {
        setDimension(p, COMM_SIZE, d);
    }

    public static final Point getWindowLocation(Properties p) {
        return getPoint(p, COMM_LOCATION, DEFAULT_POS);
    }

    public static final void setWindowLocation(Properties p, Point pos) {
        setPoint(p, COMM_LOCATION, pos);
    }

    /** Idle minutes before the status turns idle; 0 never. */
    public static final int getClientIdleWait(Properties p) {
        // A missing or non-numeric client.idlewait gives 5.
        return getInt(p, CLIENT_IDLE_WAIT, 5);
    }

    public static final void setClientIdleWait(Properties p, int minutes) {
        setInt(p, CLIENT_IDLE_WAIT, minutes);
    }

    public static final int getMaxCustomStatuses() {
        return MAX_CUSTOM_STATUSES;
    }

    /** Separates status code and label in a stored custom status. */
    public static final String getStatusSeparator() {
        return STATUS_SEPARATOR;
    }

    /** The custom status stored at index, or null. */
    public static final String getCustomStatus(Properties p, int index) {
        // The stored string is returned whole, with code and label still joined by the separator.
        return getString(p, CUSTOM_STATUS + index, null);
    }

    /** Stores the custom status at index; null clears the slot. */
    public static final void setCustomStatus(Properties p, int index, String status) {
        // This goes through setString, so a null status removes the key instead of storing an
        // empty value.
        setString(p, CUSTOM_STATUS + index, status);
    }

    public static final void setFirstTimeIn(Properties p, boolean b) {
        setBoolean(p, FIRST_TIME_IN, b);
    }

    /** Whether the user may keep settings of their own. */
    public static final boolean isConfAccess(Properties p) {
        return getBoolean(p, CONF_ACCESS, true);
    }

    public static final Point getConfPos(Properties p) {
        return getPoint(p, CONF_POS, DEFAULT_POS);
    }

    /** Negative: the message cache is cleaned (see getMaxKeepDays) at each login. */
    public static final int getCacheDelete(Properties p) {
        // With no entry the default -1 applies, so cleaning is on unless a non-negative value is
        // stored.
        return getInt(p, CACHE_DELETE, -1);
    }

    /** Days stored messages are kept. */
    public static final int getMaxKeepDays(Properties p) {
        return getInt(p, MAX_KEEP_DAYS, 30);
    }

    // ---- alerts

    public static final Point getAlertPos(Properties p) {
        return getPoint(p, ALERT_POS, DEFAULT_POS);
    }

    public static final boolean isAlertMinimize(Properties p) {
        return getBoolean(p, ALERT_MINIMIZE, false);
    }

    public static final boolean isAlertOnTop(Properties p) {
        return getBoolean(p, ALERT_ON_TOP, true);
    }

    public static final boolean isAlertRequestDeliveryStatus(Properties p) {
        return getBoolean(p, ALERT_DELIVERY_STATUS, false);
    }

    public static final void setAlertRequestDeliveryStatus(Properties p, boolean b) {
        setBoolean(p, ALERT_DELIVERY_STATUS, b);
    }

    public static final boolean isAlertsOfflineDeliver(Properties p) {
        return getBoolean(p, ALERT_OFFLINE_DELIVER, true);
    }

    public static final void setAlertsOfflineDeliver(Properties p, boolean b) {
        setBoolean(p, ALERT_OFFLINE_DELIVER, b);
    }

    public static final boolean isForwardEmail(Properties p) {
        return getBoolean(p, FORWARD_EMAIL, false);
    }

    public static final void setForwardEmail(Properties p, boolean b) {
        setBoolean(p, FORWARD_EMAIL, b);
    }

    public static final String getForwardEmailAddr(Properties p) {
        return getString(p, FORWARD_EMAIL_ADDR, "");
    }

    public static final void setForwardEmailAddr(Properties p, String s) {
        setString(p, FORWARD_EMAIL_ADDR, s);
    }

    public static final boolean isForwardPager(Properties p) {
        return getBoolean(p, FORWARD_PAGER, false);
    }

    public static final void setForwardPager(Properties p, boolean b) {
        setBoolean(p, FORWARD_PAGER, b);
    }

    public static final String getForwardPagerAddr(Properties p) {
        return getString(p, FORWARD_PAGER_ADDR, "");
    }

    public static final void setForwardPagerAddr(Properties p, String s) {
        setString(p, FORWARD_PAGER_ADDR, s);
    }

    public static final Point getAddmsgPos(Properties p) {
        return getPoint(p, ADDMSG_POS, DEFAULT_POS);
    }

    public static final void setAddmsgPos(Properties p, Point pos) {
        setPoint(p, ADDMSG_POS, pos);
    }

    public static final boolean isCalendarEnabled(Properties p) {
        return getBoolean(p, CALENDAR, true);
    }

    public static final void setCalendarEnabled(Properties p, boolean b) {
        setBoolean(p, CALENDAR, b);
    }

    // ---- sounds

    public static final boolean isSoundOn(Properties p) {
        return getBoolean(p, SOUND_ON, true);
    }

    public static final void setSoundOn(Properties p, boolean b) {
        setBoolean(p, SOUND_ON, b);
    }

    public static final boolean isSoundOnAlert(Properties p) {
        return getBoolean(p, SOUND_ALERT, true);
    }

    public static final void setSoundOnAlert(Properties p, boolean b) {
        setBoolean(p, SOUND_ALERT, b);
    }

    public static final boolean isSoundOnNewNewsMessage(Properties p) {
        return getBoolean(p, SOUND_NEWS, true);
    }

    public static final void setSoundOnNewNewsMessage(Properties p, boolean b) {
        setBoolean(p, SOUND_NEWS, b);
    }

    public static final boolean isSoundOnReceiveMessage(Properties p) {
        return getBoolean(p, SOUND_RECEIVE, true);
    }

    public static final void setSoundOnReceiveMessage(Properties p, boolean b) {
        setBoolean(p, SOUND_RECEIVE, b);
    }

    public static final boolean isSoundOnSendMessage(Properties p) {
        return getBoolean(p, SOUND_SEND, true);
    }

    public static final void setSoundOnSendMessage(Properties p, boolean b) {
        setBoolean(p, SOUND_SEND, b);
    }

    public static final boolean isSoundOnStatusChange(Properties p) {
        return getBoolean(p, SOUND_STATUS, true);
    }

    public static final void setSoundOnStatusChange(Properties p, boolean b) {
        setBoolean(p, SOUND_STATUS, b);
    }

    // ---- archive

    /** Archiving on: option bit 1, which MessageFactory reads with the alert and poll bits. */
    public static final boolean isArchiveEnabled(Properties p) {
        // Tests bit 1 alone, whatever the other bits are: options 5 gives true, options 4 gives
        // false.
        return isArchiveOptionSet(p, 1);
    }

    public static final void setArchiveEnabled(Properties p, boolean b) {
        setArchiveOption(p, 1, b);
    }

    /** The archive option bits (1 on, 2 conferences, 4 alerts, 8 polls ...). */
    public static final int getArchiveOptions(Properties p) {
        return getInt(p, ARCHIVE_OPTIONS, 0);
    }

    /** True when every bit of option is set. */
    public static final boolean isArchiveOptionSet(Properties p, int option) {
        // All bits of option must be present. With options 5 (1|4), option 4 is set but option 6
        // is not, because bit 2 is missing. Option 0 always gives true.
        return (getArchiveOptions(p) & option) == option;
    }

    public static final void setArchiveOption(Properties p, int option, boolean set) {
        int options = getArchiveOptions(p);
        // Rewrites the whole mask. Starting from 5, setting 2 stores 7 and clearing 1 stores 4.
        // With a null p the read gives 0 and the write is ignored.
        setInt(p, ARCHIVE_OPTIONS, set ? (options | option) : (options & ~option));
    }

    // ---- topics

    public static final boolean isTopicAlertChannel(Properties p) {
        return getBoolean(p, TOPIC_ALERT_CHANNEL, true);
    }

    public static final void setTopicAlertChannel(Properties p, boolean b) {
        setBoolean(p, TOPIC_ALERT_CHANNEL, b);
    }

    public static final boolean isTopicHideTab(Properties p) {
        return getBoolean(p, TOPIC_HIDE_TAB, false);
    }

    public static final void setTopicHideTab(Properties p, boolean b) {
        setBoolean(p, TOPIC_HIDE_TAB, b);
    }

    public static final boolean isTopicHideTool(Properties p) {
        return getBoolean(p, TOPIC_HIDE_TOOL, false);
    }

    public static final void setTopicHideTool(Properties p, boolean b) {
        setBoolean(p, TOPIC_HIDE_TOOL, b);
    }

    public static final boolean isTopicLockClose(Properties p) {
        return getBoolean(p, TOPIC_LOCK_CLOSE, false);
    }

    public static final boolean isTopicLockResize(Properties p) {
        return getBoolean(p, TOPIC_LOCK_RESIZE, false);
    }

    public static final boolean isTopicNewAlert(Properties p) {
        return getBoolean(p, TOPIC_NEW_ALERT, false);
    }

    public static final void setTopicNewAlert(Properties p, boolean b) {
        setBoolean(p, TOPIC_NEW_ALERT, b);
    }

    public static final boolean isTopicOnTop(Properties p) {
        return getBoolean(p, TOPIC_ON_TOP, false);
    }

    public static final boolean isTopicRotate(Properties p) {
        return getBoolean(p, TOPIC_ROTATE, false);
    }

    public static final void setTopicRotate(Properties p, boolean b) {
        setBoolean(p, TOPIC_ROTATE, b);
    }

    public static final boolean isTopicScroll(Properties p) {
        return getBoolean(p, TOPIC_SCROLL, false);
    }

    public static final void setTopicScroll(Properties p, boolean b) {
        setBoolean(p, TOPIC_SCROLL, b);
    }

    /** Milliseconds between topic view refreshes. */
    public static final int getTopicScrollInterval(Properties p) {
        // The default is 15000 ms, that is 15 seconds, when the entry is missing or unreadable.
        return getInt(p, TOPIC_SCROLL_INTERVAL, 15000);
    }

    public static final void setTopicScrollInterval(Properties p, int ms) {
        setInt(p, TOPIC_SCROLL_INTERVAL, ms);
    }

    /** Where the topic window opened slot-th goes (slot 0 is the stored position). */
    public static final Point getTopicPos(Properties p, int slot) {
        // Same cascade as getChatPos: slot 1 on a stored 200,50 gives 220,70.
        return cascade(getPoint(p, TOPIC_POS, DEFAULT_POS), slot);
    }

    public static final void setTopicPos(Properties p, Point pos) {
        setPoint(p, TOPIC_POS, pos);
    }

    public static final Dimension getTopicSize(Properties p) {
        // The default is 450 by 300; the result is always a new Dimension.
        return getDimension(p, TOPIC_SIZE, new Dimension(450, 300));
    }

    public static final void setTopicSize(Properties p, Dimension d) {
        setDimension(p, TOPIC_SIZE, d);
    }

    /** "Top", "Bottom", "Right" or "Left". */
    public static final String getTopicTabPos(Properties p) {
        // Returned exactly as stored; a value other than the four names is passed through
        // unchanged.
        return getString(p, TOPIC_TAB_POS, "Top");
    }

    public static final void setTopicTabPos(Properties p, String pos) {
        setString(p, TOPIC_TAB_POS, pos);
    }

    public static final boolean isStartupShowTopic(Properties p) {
        return getBoolean(p, TOPIC_STARTUP_SHOW, false);
    }

    public static final void setStartupShowTopic(Properties p, boolean b) {
        setBoolean(p, TOPIC_STARTUP_SHOW, b);
    }

    // ---- screen

    /** Moves a window of the size at p so that it lies on the screen. */
    public static final Point keepOnScreen(Point p, Dimension size) {
        // The bounds come from the default Toolkit's screen size.
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // Clamps each axis to the range 0 to screen minus size. Example: a 1024x768 screen, size
        // 208x376 and p (1000,-5) give (816,0). A window wider than the screen lands at x 0,
        // because max is applied last.
        int x = Math.max(0, Math.min(p.x, screen.width - size.width));
        int y = Math.max(0, Math.min(p.y, screen.height - size.height));
        return new Point(x, y);
    }

    private static Point cascade(Point p, int slot) {
        // Slot 0 returns an equal copy of p. The slot is not bounded, so a high slot can move the
        // point off screen.
        return new Point(p.x + slot * CASCADE, p.y + slot * CASCADE);
    }

    // ---- typed values

    private static String getString(Properties p, String key, String def) {
        // A null Properties reads as a missing key, so every getter returns its default when given
        // null.
        String s = (p != null) ? p.getProperty(key) : null;
        return (s != null) ? s : def;
    }

    private static void setString(Properties p, String key, String value) {
        if (p == null) {
            return;
        }
        // Properties is a Hashtable, which rejects null values, so a null value becomes a removal.
        if (value == null) {
            p.remove(key);
        } else {
            p.put(key, value);
        }
    }

    private static boolean getBoolean(Properties p, String key, boolean def) {
        String s = getString(p, key, null);
        // Only the text true, in any case and with surrounding spaces trimmed, reads as true. Any
        // other present value, such as yes or 1, reads as false rather than as the default.
        return (s == null) ? def : s.trim().equalsIgnoreCase("true");
    }

    private static void setBoolean(Properties p, String key, boolean b) {
        setString(p, key, String.valueOf(b));
    }

    private static int getInt(Properties p, String key, int def) {
        try {
            // A missing key yields the empty string, which fails to parse and lands in the catch.
            // Missing, malformed and out-of-int-range values all give def.
            return Integer.parseInt(getString(p, key, "").trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static void setInt(Properties p, String key, int i) {
        setString(p, key, String.valueOf(i));
    }

    private static Color getColor(Properties p, String key, Color def) {
        try {
            // Parsed as hexadecimal without a # prefix: ff0000 is red, while #ff0000 or a missing
            // key gives def. Color(int) uses only the low 24 bits, so digits above rrggbb are
            // ignored.
            return new Color(Integer.parseInt(getString(p, key, "").trim(), 16));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static void setColor(Properties p, String key, Color c) {
        if (c != null) {
            // The mask drops the alpha byte, leaving rrggbb. toHexString omits leading zeros.
            String hex = Integer.toHexString(c.getRGB() & 0xffffff);
            // Pads to six digits. For green 0x008000, the hex text is 8000, and
            // 000000.substring(4) supplies 00, giving 008000. A null color leaves the stored value
            // unchanged.
            setString(p, key, "000000".substring(hex.length()) + hex);
        }
    }

    private static int[] getPair(Properties p, String key) {
        String s = getString(p, key, null);
        // Splits at the first comma; without one, the entry counts as absent.
        int comma = (s != null) ? s.indexOf(',') : -1;
        if (comma < 0) {
            return null;
        }
        try {
            // Example: "100, 200" gives {100, 200} after trimming. 1,2,3 fails because 2,3 is not
            // a number, so null is returned.
            return new int[] {Integer.parseInt(s.substring(0, comma).trim()),
                Integer.parseInt(s.substring(comma + 1).trim())};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Point getPoint(Properties p, String key, Point def) {
        int[] xy = getPair(p, key);
        // new Point(def) copies the default, so callers never receive the shared constant.
        return (xy != null) ? new Point(xy[0], xy[1]) : new Point(def);
    }

    private static void setPoint(Properties p, String key, Point pos) {
        if (pos != null) {
            // Written as x,y without spaces, the form getPair reads back.
            setString(p, key, pos.x + "," + pos.y);
        }
    }

    private static Dimension getDimension(Properties p, String key, Dimension def) {
        int[] wh = getPair(p, key);
        // The default is copied, as in getPoint, so the caller's Dimension is never handed back
        // itself.
        return (wh != null) ? new Dimension(wh[0], wh[1]) : new Dimension(def);
    }

    private static void setDimension(Properties p, String key, Dimension d) {
        if (d != null) {
            // Written as width,height, which getDimension reads back through getPair.
            setString(p, key, d.width + "," + d.height);
        }
    }
}
