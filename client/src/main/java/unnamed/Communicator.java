/*
 * Builds and runs the main contact-list window: a tabbed pane with a contacts tab and an optional
 * conferences tab, a side toolbar, a status bar, menu bar menus and one reusable context menu.
 * Nearly every menu item, status item and the refresh timer report to the single actionPerformed,
 * which dispatches on the event source. Server status events reach handleUserEvent, which updates
 * the cached status, the title, sounds and self-alerts before redrawing the list. Window bounds,
 * toolbar and status-bar choices and the most-recently-used custom statuses are stored in the user
 * settings Properties through ConfigStore. Contacts can be exported to a line-per-entry file or
 * imported from one on a separate thread.
 */
package unnamed;

import com.meltatra.im.client.iIM;
import com.meltatra.im.jni.JNILink;
import com.meltatra.im.net.Message;
import com.meltatra.im.net.QueueMsg;
import com.meltatra.im.net.UserEvent;
import com.meltatra.im.net.UserStatus;
import com.meltatra.im.net.iIMGroup;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMQueue;
import com.meltatra.im.net.iIMUser;
import com.meltatra.im.util.PlatformUtil;
import com.meltatra.im.util.SafeResourceBundle;
import com.meltatra.im.util.StringUtility;
import com.sun.im.service.CollaborationException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeListener;
import javax.swing.event.MenuListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class Communicator extends CommunicatorFrame
        implements
        ChangeListener,
        MenuListener, PopupMenuListener {

    /**
     * Every label, mnemonic, title and dialog message in this window is looked up by key in this
     * bundle.
     */
    static SafeResourceBundle communicatorBundle = new SafeResourceBundle(
            "com.meltatra.im.client.swing.communicator.communicator");
    static SafeResourceBundle brandBundle = null;

    static {
        // Any exception while loading the brand bundle is swallowed and leaves brandBundle null;
        // updateTitle then falls back to the Communicator_title key of communicatorBundle.
        try {
            brandBundle = new SafeResourceBundle("com.sun.im.desktop.brand.brand",
                    "com.sun.im.desktop.default.brand.brand");

        } catch (Exception e) {

        }
    }

    /**
     * One popup reused for both the contact context menu and the status menu; it is emptied
     * whenever it closes (popupMenuWillBecomeInvisible).
     */
    private ContextMenu popupMenu;
    private JMenuItem debugPropsItem;
    private JTabbedPane tabs;
    /**
     * Radio items for the stored custom statuses, rebuilt by loadStatusItems; position i here
     * matches position i in statusValues and statusLabels, which is how actionPerformed maps a
     * clicked item back to its code and text.
     */
    private ArrayList statusMenuItems;
    /**
     * Status codes kept as strings and parsed with Integer.parseInt both when items are built and
     * when they are clicked, so a non-numeric stored code throws NumberFormatException at either
     * point.
     */
    private ArrayList statusValues;
    private ArrayList statusLabels;
    /**
     * Its ticks arrive in actionPerformed, which recognises the timer as the event source and
     * calls onRefreshTimer.
     */
    private javax.swing.Timer refreshTimer;

    /**
     * Copied into the ConnectionInfo.countdown of a user each time handleUserEvent processes an
     * event for that user.
     */
    public static int transitInterval = 4;

    /**
     * Milliseconds between refresh ticks (30 s); startRefreshTimer sets a separate 15 s delay
     * before the first tick.
     */
    public static int refreshDelay = 30000;
    private final int onlineStatusCode = 1;
    /**
     * Number of self-status corrections pushed to the server since the last timer tick;
     * handleUserEvent allows one per tick and onRefreshTimer sets it back to 0.
     */
    private int transitCount = 0;

    /**
     * Prefix written before group keys in exported contact files, so a group key Friends becomes
     * the line ~~~Friends while plain user ids are written unchanged.
     */
    public static final String GROUP_PREFIX = "~~~";
    private final String FILE_EXTENSION = ".iim";
    private String contactsFileName = "mycontacts.iim";
    private String lastFileName = contactsFileName;
    private String selectedFileName = contactsFileName;
    private boolean started = false;
    /**
     * Custom status labels longer than this many characters are cut to this length in
     * loadStatusItems and get the toBeContinued_Suffix string appended.
     */
    private static int maxStatusLabelLength = 50;

    /**
     * Created on the first status bubble and reused afterwards; dispose dismisses it and sets it
     * back to null.
     */
    private BubblePopup alertPopup;
    private JLabel alertLabel;

    /**
     * Kinds returned by selectedTabKind; they describe which panel a tab shows, not its index,
     * because the conferences tab sits at index 0 when the contacts tab is disabled.
     */
    public static final int TAB_CONTACTS = 0;
    public static final int TAB_CONFERENCES = 1;

    BuddyListPanel contactPanel;
    /**
     * Static so getRoomPanel can hand it out without an instance; stays null unless room access or
     * the conference tab is enabled, so callers outside those flags must check for null.
     */
    static RoomListPanel roomPanel;
    JPanel contentPanel;
    BuddyButtonPanel sidePanel;
    StatusButtonPanel statusPanel;
    NavigationPanel infoPanel;

    private JMenu fileMenu;
    private JMenu changeStatusMenu;
    private javax.swing.ButtonGroup statusGroup;
    private JRadioButtonMenuItem onlineItem;
    private JRadioButtonMenuItem awayItem;
    private JRadioButtonMenuItem away1Item;
    private JRadioButtonMenuItem away2Item;
    private JRadioButtonMenuItem away3Item;
    private JRadioButtonMenuItem away4Item;
    private JRadioButtonMenuItem away5Item;
    private JRadioButtonMenuItem invisibleItem;
    private JMenuItem customStatusItem;
    private JCheckBoxMenuItem alertStatusChangeItem;
    private JMenuItem newGroupItem;
    private JMenuItem renameGroupItem;
    private JMenuItem deleteItem;
    private JMenuItem addUsersItem;
    private JMenuItem addUsersByIdItem;
    private JMenuItem saveContactsItem;
    private JMenuItem importContactsItem;
    private JMenuItem addConferenceItem;
    private JMenuItem deleteConferenceItem;
    private JMenuItem exitItem;

    private JMenu viewMenu;
    private JCheckBoxMenuItem toolBarItem;
    private JCheckBoxMenuItem statusBarItem;
    private JCheckBoxMenuItem statusBarAboveItem;
    private JCheckBoxMenuItem onlyOnlineItem;

    private JMenu toolsMenu;
    private JMenuItem chatItem;
    private JMenuItem alertItem;
    private JMenuItem pollItem;
    private JMenuItem enterRoomItem;
    private JMenuItem newsItem;
    private JMenuItem unusedItem;
    private JMenuItem settingsItem;

    private JMenu helpMenu;
    private JMenuItem helpTopicsItem;

    private JMenuItem expandItem;
    private JMenuItem collapseItem;
    private JMenuItem chatPopupItem;
    private JMenuItem alertPopupItem;

    private JMenuBar menuBar;

    // imports contacts asynchronously
    private Thread importThread;

    private IdleCheckThread idleCheckThread;

    /**
     * Set by closeWindow before dispose; read through isStopped by helpers running on other
     * threads.
     */
    private boolean closed = false;

    /**
     * Built on the first openContactDialog call and reused for later ones; newGroup also pushes
     * new group names into it once it exists.
     */
    AddContactDialog contactDialog;
    public boolean firstContactDialog = true;
    public boolean contactDialogOpened = false;
    // Reset by AddRoomDialog and ContactPickerDialog when they close.
    public boolean addRoomOpen = true;
    public boolean addRoomPending = false;
    public boolean searchReady = true;
    public boolean searchOpen = false;

    public Communicator() {
        // Groups are loaded first because the status task queued next takes every known user id
        // from BuddyGroups, and buildLayout later fills the contact tree from the same data.
        BuddyGroups.load();

        ImManager.worker.addRunnable(new UserStatusUpdateTask(this, BuddyGroups
                .getAllUserIDs(), true));

        buildLayout();
        ImManager.showOnlineOnly = ConfigStore.isShowOnlineOnly(ClientPolicy
                .getUserSettings());
        // refresh restores the saved size and location, registers this window as user status
        // listener and makes it visible.
        refresh();

        ImManager.debugLog("   DEBUG BUDDYLIST: COMMUNICATOR STARTED");

        // Queues a status lookup for the signed-in user's own id so the own entry is cached like
        // any contact.
        addNames(new String[] { ClientPolicy.getCurrentUid() }, true);

        // Idle detection relies on the native library, so the checker thread starts only when it
        // was loaded.
        if (JNILink.JNI_LOADED) {
            // start idle check thread
            new IdleCheckThread(this).start();
        }
        // request the focus on the current contact list panel
        requestInitialFocus();
    }

    /**
     * Creates panels, tabs and menus in a fixed order that later steps depend on.
     */
    private final void buildLayout() {
        tabs = new JTabbedPane();
        sidePanel = new BuddyButtonPanel(this);
        contactPanel = new BuddyListPanel(this, sidePanel);
        // roomPanel is static, so it is reset here; it is created only under the flags below and
        // every later room access repeats the same flag test.
        roomPanel = null;
        statusPanel = new StatusButtonPanel(this);
        if (ImManager.ALLOW_ROOM_ACCESS || ImManager.conferenceTabEnabled) {
            roomPanel = new RoomListPanel(this);
        }
        popupMenu = new ContextMenu();
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        getContentPane().setLayout(new BorderLayout());
        setSize(208, 376);
        setVisible(false);
        if (WindowUtil.isToolbarOnLeft()) {
            getContentPane().add("West", sidePanel);
            getContentPane().add("Center", tabs);
        } else {
            getContentPane().add("East", sidePanel);
            getContentPane().add("Center", tabs);
        }
        // Tab titles are set by position: with contacts enabled the conference tab lands at index
        // 1, otherwise at 0. For example, contacts off and conferences on gives a single tab at
        // index 0 titled with the conference string.
        int tabIndex = 0;
        if (ImManager.contactsEnabled) {
            tabs.add(contactPanel);
            tabs.setSelectedIndex(0);
            tabs.setSelectedComponent(contactPanel);
            tabs.setTitleAt(0, communicatorBundle.getString("contact_list"));
            tabIndex = 1;
        }
        if (ImManager.ALLOW_ROOM_ACCESS || ImManager.conferenceTabEnabled) {
            tabs.add(roomPanel);
            tabs.setTitleAt(tabIndex, communicatorBundle.getString("conference"));
        }
        sidePanel.setVisible(ConfigStore.isToolbarVisible(ClientPolicy.getUserSettings()));
        // When the status bar is hidden in the settings the status panel is never added to the
        // content pane here; only the statusBarItem toggle makes it visible again later.
        if (ConfigStore.isStatusBarVisible(ClientPolicy.getUserSettings())) {
            if (!ConfigStore.isStatusBarOnTop(ClientPolicy
                    .getUserSettings())) {
                setStatusPanelSide("South");
            } else {
                setStatusPanelSide("North");
            }
        }

        // Status items must exist before createMenus, because refreshMenus builds the status
        // submenu from statusMenuItems and the status radio items.
        createStatusItems();
        createMenus();
        refreshMenus();

        // These bold items appear only in the context menu built by showContextMenu; bold marks
        // the entry that a default action also triggers.
        expandItem = CheckBoxFactory.createMenuItem(this, communicatorBundle,
                "mi_Expand", null, null);
        expandItem.setFont(expandItem.getFont().deriveFont(Font.BOLD));

        collapseItem = CheckBoxFactory.createMenuItem(this, communicatorBundle,
                "mi_Collapse", null, null);
        collapseItem.setFont(collapseItem.getFont().deriveFont(Font.BOLD));

        if (ImManager.ALLOW_CHAT) {
            chatPopupItem = CheckBoxFactory.createMenuItem(this, communicatorBundle,
                    "Chat", "Chat_M",
                    "Chat_A");
            chatPopupItem.setFont(chatPopupItem.getFont().deriveFont(Font.BOLD));
        }

        if (ImManager.ALLOW_SEND_ALERTS) {
            // alertItem is created inside createMenus, so this line depends on createMenus having
            // run first; the popup copy reuses its text under a separate, bold item.
            alertPopupItem = CheckBoxFactory.createItemWithText(this, alertItem.getText(),
                    null, null);
            alertPopupItem.setFont(alertPopupItem.getFont().deriveFont(Font.BOLD));
        }

        tabs.addChangeListener(this);
        popupMenu.addPopupMenuListener(this);
    }

    /**
     * The brand bundle title takes precedence; the communicator bundle title is used when no brand
     * bundle loaded or it has no messenger.title key.
     */
    private final void updateTitle() {
        String title = null;
        if (brandBundle != null) {
            title = brandBundle.getString("messenger.title");
        }
        if (title == null) {
            title = communicatorBundle.getString("Communicator_title");
        }
        setTitle(title);
        getAccessibleContext().setAccessibleDescription(title);
    }

    /**
     * Restores title, refresh timer, lists and window bounds, then listens
     * for user status changes.
     */
    public final void refresh() {
        updateTitle();

        // startRefreshTimer restarts a running timer instead of adding a second one, so repeated
        // refresh calls keep one tick schedule.
        startRefreshTimer();

        // load contact lists
        contactPanel.refreshBuddies();

        // roomPanel is only non-null under these same flags, so the check keeps this call from
        // hitting a null panel.
        if (ImManager.ALLOW_ROOM_ACCESS || ImManager.conferenceTabEnabled) {
            roomPanel.refreshRoomList();
        }

        // Restore the dimensions of the frame.
        setSize(ConfigStore.getWindowSize(ClientPolicy.getUserSettings()));
        setLocation(ConfigStore.getWindowLocation(ClientPolicy.getUserSettings()));

        ImManager.debugLog("   DEBUG COMM: refreshUserList()");

        // Status events for users are delivered through handleUserEvent from this point until
        // dispose removes the listener.
        ImManager.connectionFactory.addUserStatusListener(this);
        setVisible(true);
    }

    /**
     * Builds the fixed status radio items, puts them in one ButtonGroup so only one can be
     * selected, and then appends the stored custom statuses through loadStatusItems.
     */
    private final void createStatusItems() {
        statusGroup = new javax.swing.ButtonGroup();
        onlineItem = new JRadioButtonMenuItem(communicatorBundle
                .getString("mi_status_onlineMenuItem"), IconLoader
                        .loadIconWithFallback(
                                "/com/sun/im/desktop/presenceicons/Online_13.gif",
                                "/com/sun/im/desktop/default/presenceicons/Online_13.gif",
                                this));
        onlineItem.setSelected(true); // always starts with this one ON as the
                                      // default
        awayItem = new JRadioButtonMenuItem(communicatorBundle
                .getString("mi_status_awayMenuItem"), IconLoader
                        .loadIconWithFallback(
                                "/com/sun/im/desktop/presenceicons/Away_13.gif",
                                "/com/sun/im/desktop/default/presenceicons/Away_13.gif",
                                this));
        away1Item = new JRadioButtonMenuItem(communicatorBundle
                .getString("mi_status_awayMenuItem1"), IconLoader
                        .loadIconWithFallback(
                                "/com/sun/im/desktop/presenceicons/Away_13.gif",
                                "/com/sun/im/desktop/default/presenceicons/Away_13.gif",
                                this));
        away2Item = new JRadioButtonMenuItem(communicatorBundle
                .getString("mi_status_awayMenuItem2"), IconLoader
                        .loadIconWithFallback(
                                "/com/sun/im/desktop/presenceicons/Away_13.gif",
                                "/com/sun/im/desktop/default/presenceicons/Away_13.gif",
                                this));
        away3Item = new JRadioButtonMenuItem(communicatorBundle
                .getString("mi_status_awayMenuItem3"), IconLoader
                        .loadIconWithFallback(
                                "/com/sun/im/desktop/presenceicons/Away_13.gif",
                                "/com/sun/im/desktop/default/presenceicons/Away_13.gif",
                                this));
        away4Item = new JRadioButtonMenuItem(communicatorBundle
                .getString("mi_status_awayMenuItem4"), IconLoader
                        .loadIconWithFallback(
                                "/com/sun/im/desktop/presenceicons/Away_13.gif",
                                "/com/sun/im/desktop/default/presenceicons/Away_13.gif",
                                this));
        away5Item = new JRadioButtonMenuItem(communicatorBundle
                .getString("mi_status_awayMenuItem5"), IconLoader
                        .loadIconWithFallback(
                                "/com/sun/im/desktop/presenceicons/Away_13.gif",
                                "/com/sun/im/desktop/default/presenceicons/Away_13.gif",
                                this));
        invisibleItem = new JRadioButtonMenuItem(communicatorBundle
                .getString("mi_status_invisibleMenuItem"), IconLoader
                        .loadIconWithFallback(
                                "/com/sun/im/desktop/presenceicons/Offline_13.gif",
                                "/com/sun/im/desktop/default/presenceicons/Offline_13.gif",
                                this));
        // The custom status item opens a dialog rather than setting a state, so it stays outside
        // statusGroup and never shows a selection mark.
        customStatusItem = CheckBoxFactory.createMenuItem(null, communicatorBundle,
                "mi_status_customMenuItem", "mi_status_customMenuItem_M", null);
        statusGroup.add(onlineItem);
        statusGroup.add(awayItem);
        statusGroup.add(awayItem);
        statusGroup.add(away1Item);
        statusGroup.add(away2Item);
        statusGroup.add(away3Item);
        statusGroup.add(away4Item);
        statusGroup.add(away5Item);
        statusGroup.add(invisibleItem);
        onlineItem.addActionListener(this);
        awayItem.addActionListener(this);
        away1Item.addActionListener(this);
        away2Item.addActionListener(this);
        away3Item.addActionListener(this);
        away4Item.addActionListener(this);
        away5Item.addActionListener(this);
        invisibleItem.addActionListener(this);
        customStatusItem.addActionListener(this);
        // Set to empty lists first; readCustomStatuses replaces both when loadStatusItems runs.
        statusValues = new ArrayList();
        statusLabels = new ArrayList();
        loadStatusItems();
    }

    private final void createMenus() {
        // file menu items
        fileMenu = new JMenu(communicatorBundle.getString("File"));
        // Mnemonics use only the first character of each _M string, so an empty string there would
        // throw StringIndexOutOfBoundsException.
        fileMenu.setMnemonic(communicatorBundle.getString("File_M").charAt(0));

        changeStatusMenu = new JMenu(communicatorBundle
                .getString("Change_my_status"));
        changeStatusMenu.setMnemonic(communicatorBundle
                .getString("Change_my_status_M").charAt(0));

        newGroupItem = CheckBoxFactory.createMenuItem(this, communicatorBundle,
                "New_Contact_Group",
                "New_Contact_Group_M", null);
        renameGroupItem = CheckBoxFactory.createMenuItem(this, communicatorBundle,
                "Rename_Contact_Group", "Rename_Contact_Group_M", null);
        deleteItem = CheckBoxFactory.createMenuItem(this, communicatorBundle, "Delete",
                "Delete_M", null);
        addUsersItem = CheckBoxFactory.createMenuItem(this, communicatorBundle,
                "Add_Users", "Add_Users_M",
                null);
        addUsersByIdItem = CheckBoxFactory.createMenuItem(this, communicatorBundle,
                "Add_Users_by_ID",
                "Add_Users_by_ID_M",
                null);
        saveContactsItem = CheckBoxFactory.createMenuItem(this, communicatorBundle,
                "Save_Contacts", null, null);
        importContactsItem = CheckBoxFactory.createMenuItem(this, communicatorBundle,
                "Import_Contacts",
                "Import_Contacts_M", null);
        // The conference items exist only with room access; refreshFileMenu adds them under the
        // same flag, so they are never touched as null.
        if (ImManager.ALLOW_ROOM_ACCESS) {
            addConferenceItem = CheckBoxFactory.createMenuItem(this, communicatorBundle,
                    "Add_Conference",
                    "Add_Conference_M", null);
            deleteConferenceItem = CheckBoxFactory.createMenuItem(this, communicatorBundle,
                    "btnDelete_text",
                    "btnDelete_text_M",
                    null);
        }
        exitItem = CheckBoxFactory.createMenuItem(this, communicatorBundle, "Exit",
                "Exit_M", "Exit_A");

        // view menu items
        viewMenu = new JMenu(communicatorBundle.getString("View"));
        viewMenu.setMnemonic(communicatorBundle.getString("View_M").charAt(0));

        toolBarItem = CheckBoxFactory.createCheckBoxMenuItem(this, communicatorBundle,
                "Tool_Bar", "Tool_Bar_M", null);
        statusBarItem = CheckBoxFactory.createCheckBoxMenuItem(this, communicatorBundle,
                "Status_Bar",
                "Status_Bar_M", null);
        statusBarAboveItem = CheckBoxFactory.createCheckBoxMenuItem(this, communicatorBundle,
                "Status_Bar_Above_Contacts", "Status_Bar_Above_Contacts_M",
                null);
        onlyOnlineItem = CheckBoxFactory.createCheckBoxMenuItem(this, communicatorBundle,
                "Show_Only_Online_Contacts", "Show_Only_Online_Contacts_M",
                null);

        // init selected states
        toolBarItem.setSelected(ConfigStore.isToolbarVisible(ClientPolicy
                .getUserSettings()));
        statusBarItem.setSelected(ConfigStore.isStatusBarVisible(ClientPolicy
                .getUserSettings()));
        statusBarAboveItem.setSelected(ConfigStore.isStatusBarOnTop(
                ClientPolicy.getUserSettings()));

        onlyOnlineItem.setSelected(ConfigStore.isShowOnlineOnly(
                ClientPolicy.getUserSettings()));

        // tools menu items
        toolsMenu = new JMenu(communicatorBundle.getString("Tools"));
        toolsMenu.setMnemonic(communicatorBundle.getString("Tools_M").charAt(0));

        // alertStatusChangeItem, chatItem, alertItem, pollItem, enterRoomItem, newsItem and
        // settingsItem stay null unless their flag is set; every later use tests the same flag
        // first.
        if (ImManager.contactsEnabled) {
            alertStatusChangeItem = CheckBoxFactory.createCheckBoxMenuItem(this, communicatorBundle,
                    "Alert_if_User_Status_Changes",
                    "Alert_if_User_Status_Changes_M",
                    null);
        }
        if (ImManager.ALLOW_CHAT) {
            chatItem = CheckBoxFactory.createMenuItem(this, communicatorBundle,
                    "Chat", "Chat_M",
                    "Chat_A");
        }
        if (ImManager.ALLOW_SEND_ALERTS) {
            alertItem = CheckBoxFactory.createMenuItem(this, communicatorBundle,
                    "Alert", "Alert_M",
                    "Alert_A");
        }
        if (ImManager.ALLOW_POLLS) {
            pollItem = CheckBoxFactory.createMenuItem(this, communicatorBundle,
                    "Poll", "Poll_M",
                    "Poll_A");
        }
        if (ImManager.ALLOW_ROOM_ACCESS) {
            enterRoomItem = CheckBoxFactory.createMenuItem(this, communicatorBundle,
                    "Enter_Room",
                    "Enter_Room_M", null);
            // Enabled again only by showConferencesView or enableEnterRoom once a room can be
            // entered.
            enterRoomItem.setEnabled(false);
        }
        if (ImManager.ALLOW_NEWS_ACCESS) {
            newsItem = CheckBoxFactory.createMenuItem(this, communicatorBundle,
                    "News", "News_M",
                    "News_A");
        }

        if (ImManager.ALLOW_SETTINGS_CHANGES) {
            settingsItem = CheckBoxFactory.createMenuItem(this, communicatorBundle,
                    "Settings",
                    "Settings_M", "Settings_A");
        }

        // only shown in the context menu when debugging is on
        debugPropsItem = CheckBoxFactory.createItemWithText(this,
                "DEBUG: Show User Properties", null, null);

        // help menu items
        helpMenu = new JMenu(communicatorBundle.getString("Help"));
        helpMenu.setMnemonic(communicatorBundle.getString("Help_M").charAt(0));

        helpTopicsItem = CheckBoxFactory.createMenuItem(this, communicatorBundle,
                "Help_Topics", "Help_Topics_M", "Help_Topics_A");

        // menu bar
        menuBar = new JMenuBar();

        menuBar.add(fileMenu);
        menuBar.add(viewMenu);
        menuBar.add(toolsMenu);
        menuBar.add(helpMenu);

        setJMenuBar(menuBar);
        menuBar.setToolTipText("");

        // menu listeners
        fileMenu.addMenuListener(this);
        viewMenu.addMenuListener(this);
        toolsMenu.addMenuListener(this);
        helpMenu.addMenuListener(this);

        // enable/disable items
        showContactsView();
        if (ImManager.contactsEnabled) {
            alertStatusChangeItem.setEnabled(false);
        }
    }

    /**
     * Rebuilt each time the View menu opens (see menuSelected), so the window list added by
     * WindowRegistry stays current.
     */
    private final void refreshViewMenu() {
        viewMenu.removeAll();
        viewMenu.add(toolBarItem);
        if (ImManager.contactsEnabled) {
            viewMenu.add(statusBarItem);
            viewMenu.add(statusBarAboveItem);
            viewMenu.addSeparator();
            viewMenu.add(onlyOnlineItem);
        }
        viewMenu.addSeparator();
        WindowRegistry.addWindowMenuItems(this, viewMenu);
    }

    /**
     * Clears and refills the status submenu; it is called after every change to the custom
     * statuses so newly remembered entries appear in it.
     */
    private final void refreshStatusMenu() {
        changeStatusMenu.removeAll();
        changeStatusMenu.add(awayItem);
        changeStatusMenu.add(onlineItem);
        changeStatusMenu.addSeparator();
        changeStatusMenu.add(away1Item);
        changeStatusMenu.add(away2Item);
        changeStatusMenu.add(away3Item);
        changeStatusMenu.add(away4Item);
        changeStatusMenu.add(away5Item);
        // The extra separator and custom entries are added only when at least one stored status
        // exists.
        if (statusMenuItems.size() > 0) {
            changeStatusMenu.addSeparator();
            for (int i = 0; i < statusMenuItems.size(); i++) {
                changeStatusMenu.add((JMenuItem) statusMenuItems.get(i));
            }
        }
        changeStatusMenu.addSeparator();
        changeStatusMenu.add(customStatusItem);
        changeStatusMenu.addSeparator();
        changeStatusMenu.add(invisibleItem);
    }

    /**
     * Rebuilds the File menu for the tab in use: contacts == true adds the contact management
     * items, false adds the conference items. The Exit item is added in both cases.
     */
    private final void refreshFileMenu(boolean contacts) {
        fileMenu.removeAll();
        if (ImManager.statusMenuEnabled) {
            fileMenu.add(changeStatusMenu);
            fileMenu.addSeparator();
        }
        if (ImManager.ALLOW_CONTACT_MANAGEMENT && contacts) {
            fileMenu.add(newGroupItem);
            fileMenu.add(renameGroupItem);
            fileMenu.add(deleteItem);
            fileMenu.addSeparator();
            fileMenu.add(addUsersItem);
            fileMenu.add(addUsersByIdItem);
            fileMenu.addSeparator();
            fileMenu.add(saveContactsItem);
            fileMenu.add(importContactsItem);
            fileMenu.addSeparator();
        }
        if (ImManager.ALLOW_ROOM_ACCESS && !contacts) {
            fileMenu.add(addConferenceItem);
            fileMenu.add(deleteConferenceItem);
            // Deleting a conference needs a selected room, so the item follows the room panel's
            // current selection each time the menu is rebuilt.
            if (roomPanel.hasNoSelection()) {
                deleteConferenceItem.setEnabled(false);
            } else {
                deleteConferenceItem.setEnabled(true);
            }
            fileMenu.addSeparator();
        }
        fileMenu.add(exitItem);
    }

    /**
     * Puts the shared items back into the bar menus. A Swing component has a single parent, so
     * items taken into the popup disappear from these menus until this runs again.
     */
    private final void refreshMenus() {
        refreshFileMenu(true);
        refreshStatusMenu();
        toolsMenu.removeAll();
        if (ImManager.ALLOW_CHAT) {
            toolsMenu.add(chatItem);
        }
        if (ImManager.ALLOW_SEND_ALERTS) {
            toolsMenu.add(alertItem);
        }
        if (ImManager.ALLOW_POLLS) {
            toolsMenu.add(pollItem);
        }
        if (ImManager.ALLOW_ROOM_ACCESS) {
            toolsMenu.add(enterRoomItem);
        }
        if (ImManager.ALLOW_NEWS_ACCESS) {
            toolsMenu.addSeparator();
            toolsMenu.add(newsItem);
        }
        if (ImManager.contactsEnabled) {
            toolsMenu.addSeparator();
            toolsMenu.add(alertStatusChangeItem);
        }
        if (ImManager.ALLOW_SETTINGS_CHANGES) {
            toolsMenu.addSeparator();
            toolsMenu.add(settingsItem);
        }
        helpMenu.removeAll();
        helpMenu.add(helpTopicsItem);
    }

    /**
     * Enables the menu actions that fit the selected tree node; nothing changes when no node is
     * selected.
     */
    public final void refreshSelection() {
        String selectedUid = contactPanel.getSelectedName();
        if (selectedUid == null) {
            return;
        }

        if (BuddyGroups.containsGroup(selectedUid)) {
            // group selected
            enableGroupActions();
        } else {
            enableUserActions(selectedUid);
        }
    }

    /**
     * Enables Enter Room only when a room panel exists and a room is selected.
     */
    public final void refreshConference() {
        if (roomPanel == null) {
            return;
        }
        if (roomPanel.hasNoSelection()) {
            return;
        }
        enableEnterRoom();
    }

    /**
     * Switches menus to the contacts tab: contact File items, chat, alert and poll shown, Enter
     * Room hidden, and the enabled state then follows the current selection.
     */
    public final void showContactsView() {
        if (ImManager.contactsEnabled) {
            alertStatusChangeItem.setEnabled(true);
        }
        refreshFileMenu(true);
        if (ImManager.ALLOW_CONTACT_MANAGEMENT) {
            renameGroupItem.setEnabled(false);
        }
        if (ImManager.ALLOW_ROOM_ACCESS) {
            enterRoomItem.setEnabled(false);
            enterRoomItem.setVisible(false);
        }
        onlyOnlineItem.setEnabled(true);
        if (ImManager.ALLOW_CHAT) {
            chatItem.setVisible(true);
        }
        if (ImManager.ALLOW_SEND_ALERTS) {
            alertItem.setVisible(true);
        }
        if (ImManager.ALLOW_POLLS) {
            pollItem.setVisible(true);
        }
        refreshSelection();
    }

    /**
     * Mirror of showContactsView for the conferences tab: conference File items, Enter Room shown,
     * user actions hidden and the online-only filter disabled.
     */
    public final void showConferencesView() {
        if (ImManager.contactsEnabled) {
            alertStatusChangeItem.setEnabled(false);
        }
        refreshFileMenu(false);
        if (ImManager.ALLOW_CONTACT_MANAGEMENT) {
        }
        if (ImManager.ALLOW_ROOM_ACCESS) {
            enterRoomItem.setEnabled(true);
            enterRoomItem.setVisible(true);
        }
        onlyOnlineItem.setEnabled(false);
        if (ImManager.ALLOW_CHAT) {
            chatItem.setVisible(false);
        }
        if (ImManager.ALLOW_SEND_ALERTS) {
            alertItem.setVisible(false);
        }
        if (ImManager.ALLOW_POLLS) {
            pollItem.setVisible(false);
        }
        refreshConference();
    }

    public final void enableGroupActions() {
        if (ImManager.contactsEnabled) {
            alertStatusChangeItem.setEnabled(false);
        }
        if (ImManager.ALLOW_CONTACT_MANAGEMENT) {
            renameGroupItem.setEnabled(true);
            deleteItem.setEnabled(true);
            addUsersItem.setEnabled(true);
            addUsersByIdItem.setEnabled(true);
        }
    }

    /**
     * The alert item shows whether the selected user is watched, so its check mark reflects the
     * stored choice for that user each time the selection changes.
     */
    public final void enableUserActions(String uid) {
        if (ImManager.contactsEnabled) {
            if (UserStatusManager.isWatched(uid)) {
                alertStatusChangeItem.setSelected(true);
            } else {
                alertStatusChangeItem.setSelected(false);
            }
            alertStatusChangeItem.setEnabled(true);
        }
        if (ImManager.ALLOW_CONTACT_MANAGEMENT) {
            renameGroupItem.setEnabled(false);
            deleteItem.setEnabled(true);
            addUsersItem.setEnabled(true);
            addUsersByIdItem.setEnabled(true);
        }
    }

    public final void enableEnterRoom() {
        if (ImManager.ALLOW_ROOM_ACCESS) {
            enterRoomItem.setEnabled(true);
        }
    }

    public final void reload() {
        refresh();
        contactPanel.onSettingsChanged();
    }

    public final void focusGained(FocusEvent e) {
        hideContextMenu();
    }

    public final void focusLost(FocusEvent e) {
        hideContextMenu();
    }

    /**
     * Hides to the tray instead of iconifying only on Windows, with tray use and
     * hide-when-minimized both on and the tray icon actually shown; bounds are saved before
     * hiding.
     */
    public final void windowIconified(WindowEvent e) {
        if (PlatformUtil.isWin() && ConfigStore.isUseTray(ClientPolicy.getUserSettings())
                && ConfigStore.isCommHideWhenMinimized(ClientPolicy.getUserSettings())
                && iIM.buddyListManager != null && iIM.buddyListManager.isTrayIconShown()) {
            saveBounds();
            setVisible(false);
        }
    }

    public final void windowDeiconified(WindowEvent e) {
        setVisible(true);
    }

    public final void windowClosing(WindowEvent e) {
        hideOrClose(true);
    }

    /**
     * A running timer is restarted so its next tick is one full delay away; when the timer is
     * missing or stopped a new one is made with a 15 s first tick and 30 s period.
     */
    private final void startRefreshTimer() {
        if (refreshTimer != null && refreshTimer.isRunning()) {
            refreshTimer.restart();
        } else {
            refreshTimer = new javax.swing.Timer(refreshDelay, this);
            refreshTimer.setInitialDelay(15000);
            refreshTimer.start();
        }
    }

    public final void refreshAll() {
        sidePanel.refresh();
        if (ImManager.ALLOW_ROOM_ACCESS || ImManager.conferenceTabEnabled) {
            roomPanel.refreshRoomList();
        }
        saveBounds();
        contactPanel.refreshBuddies();
    }

    public static final RoomListPanel getRoomPanel() {
        return roomPanel;
    }

    /**
     * Shows the server settings of the first user in the array as lines of the form key    =
     * value; any exception, including an empty array, is shown in a message dialog.
     */
    private final void showUserProperties(iIMUser[] uiArray) {
        try {
            Hashtable table = ImManager.connectionFactory.getUserSettings(uiArray[0]);
            StringBuffer buf = new StringBuffer("*** Properties for "
                    + uiArray[0]);
            Enumeration e = table.keys();

            while (e.hasMoreElements()) {
                Object o = e.nextElement();
                buf.append(o);
                buf.append("    =    ");
                buf.append(table.get(o));
                buf.append("\n");
            }
            // Just Show the properties of the user in a text editor.
            EditorUtil.showText(buf.toString(),
                    StringUtility
                            .substitute(communicatorBundle
                                    .getString("Properties_For_"),
                                    "__MACRO__", uiArray[0]
                                            .getDisplayName()));
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e);
        }
    }

    public final void resetSelection() {
        contactPanel.changeFont();
        if (roomPanel != null) {
            roomPanel.reloadSettings();
        }
    }

    /**
     * On the contacts tab the action starts a chat with the selection; on any other tab it opens
     * the selected room when room access is allowed, and does nothing otherwise.
     */
    public final void openSelectedTab() {
        if (tabs.getSelectedIndex() == -1) {
            return;
        }
        if (ImManager.contactsEnabled && tabs.getSelectedIndex() == 0) {
            contactPanel.startChatWithSelection();
        } else if (ImManager.ALLOW_ROOM_ACCESS) {
            roomPanel.openSelectedRoom();
        }
    }

    public final void runPoll() {
        contactPanel.sendSelectionToIM();
    }

    public final void runAlert() {
        contactPanel.alertSelection();
    }

    /**
     * Always-on-top is applied after the window is shown, because it is set through the native
     * link on a visible window.
     */
    public final void setVisible(boolean show) {
        if (show) {
            super.setVisible(show);
            if (ConfigStore.isAlwaysOnTop(ClientPolicy
                    .getUserSettings())) {
                JNILink.alwaysOnTop(this, true);
            }
        } else {
            super.setVisible(show);
        }
    }

    // placeholder, not implemented
    public final void showTodo() {
        System.out.println("TODO");
        System.out.println("TODO");
        System.out.println("TODO");
    }

    /**
     * A null group or an empty or cancelled id ends the action before any server search.
     */
    public final void addUserById(String group) {
        if (group == null) {
            return;
        }

        String uid = JOptionPane.showInputDialog(this, communicatorBundle
                .getString("Insert_User_by_ID"));
        if (uid == null || uid.length() == 0) {
            return;
        }

        addPrincipals(group, uid, true);
        repaint();
    }

    /*
     * @param group contact group to which to add this entry
     *
     * @param name name or id of ui to add
     *
     * @param useUid if uid is used, then name is a uid otherwise name is a name
     */
    private final void addPrincipals(String group, String name, boolean useUid) {
        // Looks the name up on the server and acts on the result count: none shows a not-found
        // message, several open a picker dialog, one group is added as key g: plus its uid, and
        // one user is added by uid. Search errors are only printed to standard error.
        try {
            CollaborationException ce = null;
            ServerGroupManager.initialize();

            String domain = ClientPolicy.getDomain();
            iIMPrincipal[] pal = ImManager.connectionFactory.searchForiIMUsers(domain,
                    name, useUid).getPrincipals();
            if ((pal == null) || (pal.length == 0)) {
                String message;
                if (useUid) {
                    message = communicatorBundle
                            .getString("No_User_with_that_ID_was_not_found");
                } else {
                    message = communicatorBundle
                            .getString("No_Group_with_that_ID_was_not_found");
                }
                JOptionPane.showMessageDialog(this, message);
            } else if (pal.length > 1) {
                // let the user pick from the search results
                openMultiSelectDialog(name, pal, group);
            } else if (pal[0] instanceof iIMGroup) {
                addUsersToGroup(new String[] { "g:" + pal[0].getUID() }, group);
            } else {
                addUsersToGroup(UserCache.getUids(pal), group);
            }
        } catch (CollaborationException ce) {
            System.err.println(ce);
        }
    }

    /**
     * Returns 0 when the dropped entry was added and 1 otherwise. It searches by uid first, then
     * by name when the uid search finds nothing; several matches also return 1 because a drop has
     * no dialog to choose from.
     */
    public final int dragAndDropUser(String contactGroup, String name,
            String domain) {
        try {
            CollaborationException ce = null;
            ServerGroupManager.initialize();

            // A null domain means the dropped name is looked up in the client's own domain.
            if (domain == null) {
                domain = ClientPolicy.getDomain();
            }

            iIMPrincipal[] pal = ImManager.connectionFactory.searchForiIMUsers(domain,
                    name, true).getPrincipals();

            if (pal.length == 0) {
                ImManager
                        .debugLog("Communicator.dragAndDrop(): Searching by name for DnD");
                pal = ImManager.connectionFactory.searchForiIMUsers(domain,
                        name, false)
                        .getPrincipals();
            }
            if (pal == null || pal.length == 0) {
                return 1;
            } else if (pal.length > 1) {
                return 1;
            } else if (pal[0] instanceof iIMGroup) {
                addUsersToGroup(new String[] { "g:" + pal[0].getUID() },
                        contactGroup);
                return 0;
            } else {
                String uid[] = UserCache.getUids(pal);
                ImManager.debugLog(
                        "Communicator.dragAndDrop(): Adding user: " + uid[0]
                                + " to group: " + contactGroup);
                addUsersToGroup(uid, contactGroup);
                return 0;
            }
        } catch (CollaborationException ce) {
            System.err.println(
                    "Communicator.dragAndDrop(): CollaborationException thrown: "
                            + ce);
            return 1;
        }
    }

    public final void hideMenus() {
        hideContextMenu();
    }

    public final void hideContextMenu() {
        if (popupMenu == null) {
            return;
        }
        popupMenu.setVisible(false);
    }

    /**
     * Fills the shared popup for the current tree selection and shows it over the contact panel.
     * With no selection it shows a hint only on the contacts tab and returns.
     */
    public final void showContextMenu(Component invoker, Point p) {
        hideMenus();

        String selectedUid = contactPanel.getSelectedName();

        if (selectedUid == null) {
            if (ImManager.contactsEnabled && (tabs.getSelectedIndex() == 0)) {
                JOptionPane.showMessageDialog(this, communicatorBundle
                        .getString("First_select_a_user_or_contact_group"));
            }
            return;
        }

        iIMUser[] selectedUis = contactPanel.getSelectedUsers();

        // Group nodes get expand or collapse depending on their current state, plus group
        // management, chat and alert.
        if (BuddyGroups.containsGroup(selectedUid)) {
            // group selected

            if (BuddyGroups.isGroupExpanded(selectedUid)) {
                popupMenu.add(collapseItem);
            } else {
                popupMenu.add(expandItem);
            }
            if (ImManager.ALLOW_CONTACT_MANAGEMENT) {
                popupMenu.addSeparator();
                popupMenu.add(newGroupItem);
                popupMenu.add(renameGroupItem);
                popupMenu.add(deleteItem);
                popupMenu.addSeparator();

                popupMenu.add(addUsersItem);
                popupMenu.add(addUsersByIdItem);
                popupMenu.addSeparator();
            }
            if (ImManager.ALLOW_CHAT) {
                popupMenu.add(chatItem);
            }
            if (ImManager.ALLOW_SEND_ALERTS) {
                popupMenu.add(alertItem);
            }
        } else { // single user selected
            if (ImManager.contactsEnabled) {
                popupMenu.add(alertStatusChangeItem);
                popupMenu.addSeparator();
            }
            // Action mode 1 puts the plain chat item with the bold alert item; any other mode puts
            // the bold chat item with the plain alert item, so the bold entry always stands for
            // the default action.
            if (ConfigStore.getUserActionMode(ClientPolicy.getUserSettings()) == 1) {
                if (ImManager.ALLOW_CHAT) {
                    popupMenu.add(chatItem);
                }
                if (ImManager.ALLOW_SEND_ALERTS) {
                    popupMenu.add(alertPopupItem);
                }
            } else {
                if (ImManager.ALLOW_CHAT) {
                    popupMenu.add(chatPopupItem);
                }
                if (ImManager.ALLOW_SEND_ALERTS) {
                    popupMenu.add(alertItem);
                    popupMenu.addSeparator();
                }
            }
            popupMenu.add(deleteItem);

            // Settings are offered for the signed-in user, or for another user when the client may
            // administer, and only when exactly one user is selected.
            if (((ClientPolicy.isCurrentUid(selectedUid))
                    || (!ClientPolicy.isCurrentUid(selectedUid)
                            && AccessControlUtil.canAdminister()))
                    && (selectedUis != null) && (selectedUis.length == 1)) {
                if (ImManager.ALLOW_SETTINGS_CHANGES) {
                    popupMenu.addSeparator();
                    popupMenu.add(settingsItem);
                }
            }
            if (ImManager.debugLogging && (AccessControlUtil.canAdminister())) {
                popupMenu.addSeparator();
                popupMenu.add(debugPropsItem);
            }
        }
        popupMenu.showAt(contactPanel, p);

    }

    /**
     * Shows the same status choices as refreshStatusMenu in the shared popup, anchored on the
     * status panel; taking the items moves them out of the File submenu until the popup closes and
     * refreshMenus runs.
     */
    public final void showStatusMenu(Point p) {
        hideMenus();

        // status popup
        popupMenu.add(awayItem);
        popupMenu.add(onlineItem);

        popupMenu.addSeparator();
        popupMenu.add(away1Item);
        popupMenu.add(away2Item);
        popupMenu.add(away3Item);
        popupMenu.add(away4Item);
        popupMenu.add(away5Item);
        if (statusMenuItems.size() > 0) {
            popupMenu.addSeparator();
            for (int i = 0; i < statusMenuItems.size(); i++) {
                popupMenu.add((JMenuItem) statusMenuItems.get(i));
            }
        }
        popupMenu.addSeparator();
        popupMenu.add(customStatusItem);
        popupMenu.addSeparator();
        popupMenu.add(invisibleItem);

        popupMenu.showAt(statusPanel, p);
    }

    /**
     * Builds one radio item per stored custom status. A label of 60 characters, for example, keeps
     * its first 50 and gets the suffix. Code 1 uses the online icon, code 3 the away icon, any
     * other code no icon.
     */
    private final void loadStatusItems() {
        AbstractButton tempItem = null;

        // get list of custom status items
        readCustomStatuses();
        // flush custom status menu items
        statusMenuItems = new ArrayList();
        // New items join statusGroup but the old ones are never removed, so earlier custom items
        // still belong to the group after a rebuild.
        for (int i = 0; i < statusLabels.size(); i++) {

            /* limit length of status label */
            String label = (String) statusLabels.get(i);

            if (label.length() > maxStatusLabelLength) {
                String truncatedLabel = label.substring(0, maxStatusLabelLength);
                label = truncatedLabel
                        + communicatorBundle.getString("toBeContinued_Suffix");
            }

            // Codes 1 and 3 get the online and away icons; any other code gets an item without an icon.
            switch (Integer.parseInt((String) statusValues.get(i))) {
            case 1:
                tempItem = new JRadioButtonMenuItem(label,
                        IconLoader
                                .loadIconWithFallback(
                                        "/com/sun/im/desktop/presenceicons/Online_13.gif",
                                        "/com/sun/im/desktop/default/presenceicons/Online_13.gif",
                                        this));
                break;
            case 3:
                tempItem = new JRadioButtonMenuItem(label,
                        IconLoader
                                .loadIconWithFallback(
                                        "/com/sun/im/desktop/presenceicons/Away_13.gif",
                                        "/com/sun/im/desktop/default/presenceicons/Away_13.gif",
                                        this));
                break;
            default:
                tempItem = new JRadioButtonMenuItem(label);
                break;
            }
            tempItem.addActionListener(this);
            statusGroup.add(tempItem);
            // now add this item to list of custom items
            statusMenuItems.add(tempItem);
        }

    }

    private final void doNothing() {
    }

    /**
     * Writes the current size and location into the user settings; refresh reads them back on the
     * next start.
     */
    public final void saveBounds() {
        ConfigStore.setWindowSize(ClientPolicy
                .getUserSettings(), getSize());
        ConfigStore.setWindowLocation(ClientPolicy
                .getUserSettings(), getLocation());
    }

    /**
     * Saves the session and closes the window.
     */
    public final void closeWindow() {
        ImManager.debugLog("Communicator / close()");
        ImManager.saveUserSettings(false, true);

        // closed is set before dispose so helper threads polling isStopped see the window as
        // stopped once it is torn down.
        closed = true;
        dispose();
    }

    /**
     * Hides the window, stops the refresh timer and releases listeners and
     * panels.
     */
    public final void dispose() {
        setVisible(false);
        if (refreshTimer != null) {
            refreshTimer.stop();
        }
        refreshTimer = null;
        if (alertPopup != null) {
            alertPopup.dismiss();
            alertPopup = null;
        }
        tabs.removeChangeListener(this);
        CommunicatorFrame.active = false;
        ImManager.connectionFactory.removeUserStatusListener(this);

        statusPanel.removeListeners();
        contactPanel.removeListeners();
        sidePanel.removeListeners();
        if (roomPanel != null) {
            roomPanel.removeListeners();
        }
        removeAll();
        super.dispose();
    }

    /**
     * With a confirm request and this being the last registered window, the user is asked whether
     * to exit the application; otherwise the window is only hidden and the registry told.
     */
    public final void hideOrClose(boolean withExitConfirm) {
        saveBounds();
        if (withExitConfirm && WindowRegistry.isLastWindow()) {
            if (iIM.confirmExit(this)) {
                iIM.exitApp(this);
            }
        } else {
            setVisible(false);
            WindowRegistry.windowHidden(this);
        }
    }

    /**
     * Fills __MACRO__ with the display name and __MACRO1__ with the reason from the cached status
     * entry; sc does not affect the text.
     */
    private final String statusChangeMessage(iIMUser ui, int sc) {
        String message = communicatorBundle.getString("_Status_is_now_");
        message = StringUtility.substitute(message, "__MACRO__",
                ui.getDisplayName());
        message = StringUtility.substitute(message, "__MACRO1__",
                UserStatusManager.getEntry(ui.getUID()).reason);
        return message;
    }

    /**
     * Sends a status-change alert to the signed-in user's own queue, shown as a 250 x 100 white
     * window at 25, 25; unknown uids are ignored.
     */
    private final void sendStatusChangeAlert(String uid, int sc) {
        ImManager.debugLog(
                "DEBUG Communicator.sendStatusChangeAlert)(): Alert status change On"
                        + uid);

        iIMUser ui = (iIMUser) UserCache.getPrincipalFromUid(uid);
        if (ui == null) {
            return;
        }

        Message msg = new QueueMsg();
        msg.setBody(MessageFactory.createWindowProperties(
                statusChangeMessage(ui, sc), 25, 25, 250, 100, Color.white,
                null, null, null));
        msg.setContentType("net/htmlex");
        msg.setSubject(StringUtility
                .substitute(communicatorBundle.getString("m_subject"),
                        "__MACRO__", ui.getDisplayName()));
        msg.addTo(new iIMQueue(ClientPolicy.getCurrentUser()));
        MessageFactory.dispatch(msg);
    }

    /**
     * Acts on the selected user only and switches to the contacts tab first. Code 1 sets idle, 2
     * away, 0 online and any other code, such as the -1 used by actionPerformed, sets unknown.
     */
    private final void setStatusFromMenu(ActionEvent e, int sc) {
        iIMPrincipal ui = contactPanel.getSelectedUser();
        if (ui == null) {
            return;
        }

        if (!ImManager.contactsEnabled) {
            return;
        }
        tabs.setSelectedIndex(0);
        if (sc == 1) {
            UserStatusManager.setIdleStatus(ui.getUID());
        } else if (sc == 2) {
            UserStatusManager.setAwayStatus(ui.getUID());
        } else if (sc == 0) {
            UserStatusManager.setOnlineStatus(ui.getUID());
        } else {
            UserStatusManager.setUnknownStatus(ui.getUID());
        }
        contactPanel.refreshBuddies();
    }

    private final iIMUser currentUser() {
        return contactPanel.getSelectedUser();
    }

    /**
     * Plays the offline sound for everyone; a self-alert is sent only for users marked invisible
     * or watched.
     */
    private final void handleOffline(UserEvent evt) {
        SoundManager.playSound(SoundManager.SOUND_OFF);
        if (UserStatusManager.isInvisible(evt.getUID()) ||
                UserStatusManager.isWatched(evt.getUID())) {
            sendStatusChangeAlert(evt.getUID(), 2);
        }
    }

    /**
     * Plays the online sound; a self-alert goes out when the user is marked busy or watched.
     */
    private final void handleOnline(UserEvent evt) {
        SoundManager.playSound(SoundManager.SOUND_ON);
        if (UserStatusManager.isBusy(evt.getUID()) ||
                UserStatusManager.isWatched(evt.getUID())) {
            sendStatusChangeAlert(evt.getUID(), 1);

        }
    }

    /**
     * Away changes alert only for watched users, after the away sound.
     */
    private final void handleAway(UserEvent evt) {
        SoundManager.playSound(SoundManager.AWAY);
        if (UserStatusManager.isWatched(evt.getUID())) {
            sendStatusChangeAlert(evt.getUID(), 0);
        }
    }

    private final void logUnknownStatus(UserStatus status) {
        ImManager.debugLog("UNKNOWN STATUS");
        ImManager.debugLog(status.getReason());
    }

    /**
     * Shows the status bubble for notification of status change.
     */
    private final void showStatusBubble(String statusString) {
        Point location = new Point(10, 5);
        long hwndComm = JNILink.getActiveWindow();
        if (alertPopup == null) {
            alertLabel = new JLabel(statusString);
            alertPopup = new BubblePopup(this, alertLabel, location,
                    Color.white);
        } else {
            alertLabel.setText(statusString);
            alertPopup.showBubble();
        }
        iIM.scheduleLoadTimeReport(hwndComm);
    }

    /**
     * Shows another user's new status as the window title, for example DisplayName-Away, and can
     * show a bubble. It compares against the cached entry, so it must run before handleUserEvent
     * caches the new status, or every event would look unchanged.
     */
    private final void updateWindowTitle(UserEvent evt) {
        ImManager
                .debugLog("Communicator.setTitle(): user: "
                        + UserCache.getPrincipalFromUid(evt.getUID()));

        if (evt.getUID().equals(ClientPolicy.getCurrentUser().getUID())) {
            return;
        }

        // The title is the display name, a dash, then the reason text, or the status label when
        // the reason is empty.
        StringBuffer sb = new StringBuffer(UserCache.getDisplayName(evt.getUID()));
        sb.append("-");

        if ((UserStatusManager.getEntry(evt.getUID()) != null
                && UserStatusManager.getEntry(evt.getUID()).status == evt.getStatus()
                .getStatus())) {
            return;
        }

        // We Put the reason as a string.
        if (evt.getStatus().getReason().equals("")) {
            sb.append(UserStatusManager.getStatusLabel(evt.getStatus()));
        } else {
            sb.append(evt.getStatus().getReason());
        }

        setTitle(sb.toString());

        // Setting 2 shows the bubble only while the window is hidden; setting 1 shows it always;
        // other values show none.
        int option = ConfigStore.getShowStatWin(ClientPolicy.getUserSettings());

        if (!isVisible() && ((option == 2))) {
            showStatusBubble(sb.toString());
        } else if (option == 1) {
            showStatusBubble(sb.toString());
        }
        sb = null;
    }

    /**
     * Called when the ui status changes on the server. Since status changes
     * are sent back from the server even when the ui makes the status change
     * ui the client as well, we just update the UserStatusManager information
     * and update the UI.
     */
    public final void handleUserEvent(UserEvent evt) {
        ConnectionInfo ui = UserStatusManager.getEntry(evt.getUID());
        UserStatus newStatus = evt.getStatus();

        ImManager.debugLog("handleUserStatusChange: " + evt.getUID()
                + " status:  " + newStatus.getStatus() + " StatusString: "
                + newStatus.getReason());
        if (ui == null) {
            ImManager.debugLog("ui was null!");
        }
        // unsynchronized user status workaround: never trust self status:
        if ((ui != null) && evt.getUID().equals(ClientPolicy.getCurrentUser().getUID())
                && (newStatus.getStatus() != getCurrentState() || !newStatus
                        .getReason().equals(getCurrentStatusText()))) {
            // local client status status is not synchronized to events
            ImManager
                    .debugLog("HANDLEUSERSTATUSCHANGE: Received incorrect update: count is: "
                            + transitCount);
            ImManager.debugLog("Incoming update for: " + evt.getUID()
                    + " is: " + newStatus.getStatus() + "  "
                    + newStatus.getReason());
            ImManager.debugLog("Current local state is: " + getCurrentState()
                    + "  " + getCurrentStatusText());
            if (transitCount < 1) {
                transitCount++;
                UserStatus correctStatus = new UserStatus(getCurrentState(),
                        getCurrentStatusText(), getCurrentState());
                UserStatusManager.setStatusAsync(ClientPolicy.getCurrentUser(),
                        correctStatus);
                UserStatusManager.cacheStatus(evt.getUID(), correctStatus);
                return;
            }
        }

        StringBuffer buffer = new StringBuffer(
                "Communicator.handleUserStatusChange(): ");
        buffer.append(evt.getUID());
        buffer.append(" ");
        buffer.append(evt.getStatus().getReason());
        ImManager.debugLogWithTime(buffer.toString(), true);

        // Title and bubble must be handled before cacheStatus, since updateWindowTitle ignores
        // events whose status equals the cached one.
        updateWindowTitle(evt);
        if (ui != null) {
            ImManager.debugLog("Setting Transit interval of " + ui.getPrincipal().getUID() + " Transit: " + transitInterval);
            ui.countdown = transitInterval;

        }
        UserStatusManager.cacheStatus(evt.getUID(), newStatus);
        ConnectionInfo ui1 = UserStatusManager.getEntry(evt.getUID());
        ImManager.debugLog("Transit interval of ui1: " + ui1.countdown);

        // Code 1 is treated as online and 3 as away; anything else that is not offline is only
        // logged.
        if (newStatus.getStatus() == 1) {
            handleOnline(evt);
        } else if (newStatus.isOffLine()) {
            handleOffline(evt);
        } else if (newStatus.getStatus() == 3) {
            handleAway(evt);
        } else {
            logUnknownStatus(newStatus);
        }
        contactPanel.refreshBuddies();
    }

    /**
     * Index 0 is the contacts tab only when contacts are enabled, otherwise it holds conferences;
     * index -1 or any other value reports contacts.
     */
    public final int selectedTabKind() {
        switch (tabs.getSelectedIndex()) {
        case 0:
            return (ImManager.contactsEnabled) ? TAB_CONTACTS : TAB_CONFERENCES;
        case 1:
            return TAB_CONFERENCES;
        default:
            return TAB_CONTACTS;
        }
    }

    public final void reloadContacts(boolean force) {
        contactPanel.refreshTree(force);
    }

    /**
     * The status lookup for the names runs later on the worker; the immediate refresh shows the
     * list before those results arrive.
     */
    public final void addNames(String[] names, boolean save) {
        ImManager.worker.addRunnable(new UserStatusUpdateTask(this, names, save));
        contactPanel.refreshBuddies();
    }

    /**
     * select which users to add to current group
     *
     * @param text
     *            what the user searched to get things
     * @param allUsers
     *            list of results from the search
     * @param groupId
     *            the contact group to add to
     */
    private final void openMultiSelectDialog(String text,
            iIMPrincipal[] allUsers, String groupId) {
        // The dialog is shown before modality is set and before the search results are loaded into
        // it.
        AddContactDialog addDialog = new AddContactDialog(this, false);

        addDialog.setVisible(true);
        addDialog.setModal(true);
        addDialog.showContacts(text, allUsers, groupId);
    }

    // launch dialog for rooms
    private final void openAddRoomDialog() {
        new AddRoomDialog(this, false);
    }

    /**
     * The first call builds the dialog and marks it opened; later calls reuse it, then show it and
     * focus its search field.
     */
    public final void openContactDialog() {
        if (firstContactDialog) {
            firstContactDialog = false;
            contactDialogOpened = true;
            contactDialog = new AddContactDialog(this, false);

        }

        contactDialog.setVisible(true);
        contactDialog.searchField.requestFocus();
    }

    public final String getSelectedGroup() {
        return contactPanel.getSelectedGroupName();
    }

    /**
     * A cancelled or empty name adds nothing; a new group is also offered to the add-contact
     * dialog once that dialog exists.
     */
    public final void newGroup() {
        String groupName = JOptionPane.showInputDialog(this,
                communicatorBundle.getString("Enter_new_contact_group_name"),
                communicatorBundle.getString("Enter_new_contact_group_name_title"),
                JOptionPane.QUESTION_MESSAGE);
        if (groupName == null || groupName.equals("")) {
            return;
        }
        contactPanel.addGroup(groupName);
        if (contactDialog != null && contactDialogOpened) {
            contactDialog.addGroup(groupName);
        }

    }

    /**
     * Works only when the selected node is a group; cancelling the input dialog leaves the name
     * unchanged.
     */
    private final void renameGroup() {
        String selectedUid = contactPanel.getSelectedName();
        if (!BuddyGroups.containsGroup(selectedUid)) {
            return;
        }

        String newName = JOptionPane.showInputDialog(this,
                communicatorBundle.getString("Rename_contact_group_to"));

        if (newName == null) {
            return;
        }
        contactPanel.renameGroup(selectedUid, newName);
        contactPanel.refreshBuddies();
    }

    public final void addUsersToGroup(String[] uids, String groupKey) {
        addUsersToGroups(uids, new String[] { groupKey });
    }

    /**
     * Does nothing when contacts are disabled. Each uid is added to every listed group, a status
     * lookup is queued for the uids and the tree nodes of those groups are refreshed.
     */
    public final void addUsersToGroups(String[] uids, String[] groupKeys) {
        if (!ImManager.contactsEnabled) {
            return;
        }
        tabs.setSelectedIndex(0); // set focus to contacts tab

        for (int i = 0; i < groupKeys.length; i++) {
            BuddyGroups.addMembers(groupKeys[i], uids);
        }
        ImManager.worker.addRunnable(new UserStatusUpdateTask(this, uids, true));
        contactPanel.addNamesToTree(groupKeys);
    }

    /**
     * Runs on each timer tick; redraws the list and title only when the status manager reports
     * that a countdown expired.
     */
    private final void onRefreshTimer() {
        transitCount = 0; // this counts the number of status push messages to
                          // the server.

        if (UserStatusManager.tickAndCheckExpired()) {
            ImManager.debugLog("DEBUG: handleTimerAction: updateTransit is true");
            contactPanel.refreshBuddies();
            updateTitle();
            repaint();
        }
    }

    /**
     * Writes every group key and user id from BuddyGroups, one per line, with groups prefixed by
     * GROUP_PREFIX. Chooser errors are swallowed and reported as the file-open error, write errors
     * as the write error.
     */
    public final void exportContacts() {
        File exportFile = null;
        try {
            exportFile = FileChooser.chooseSaveFile(this, null, FILE_EXTENSION,
                    communicatorBundle.getString("ContactList_fileType"));

        } catch (Exception e) {
        }
        if (exportFile == null) {
            JOptionPane.showMessageDialog(this,
                    communicatorBundle.getString("Error_while_opening_file"));
            return;
        }

        try {
            PrintWriter out = new PrintWriter(
                                    new FileWriter(exportFile));

            String[] groups = BuddyGroups.getAllGroupAndUserIDs();
            for (int i = 0; i < groups.length; i++) {
                ImManager.debugLog(groups[i]);
                if (BuddyGroups.containsGroup(groups[i])) {
                    out.println(GROUP_PREFIX + groups[i]);
                } else {
                    out.println(groups[i]);
                }
            }
            out.close();

        } catch (Exception e) {
            JOptionPane.showMessageDialog(this,
                    communicatorBundle.getString("Error_while_writing_to_file"));
        }
    }

    /**
     * Only one import runs at a time: while a previous import thread is alive a new request after
     * choosing the file is silently ignored.
     */
    public final void importContacts() {
        File importFile = null;

        try {
            importFile = FileChooser.chooseOpenFile(this, FILE_EXTENSION,
                    communicatorBundle.getString("ContactList_fileType"),
                    communicatorBundle.getString("ImportDialog_title"),
                    communicatorBundle.getString("ImportDialog_btnTxt"),
                    communicatorBundle.getString("ImportDialog_btnTxt_M"));
        } catch (Exception e) {
            System.err.println(
                    "Communicator.importContacts(): Exception occured while opening file: "
                            + e.getMessage());
            e.printStackTrace();
        }
        // A cancelled chooser, a failed chooser or a path that is not a regular file all end in
        // the same error message.
        if (importFile == null || !importFile.isFile()) {
            JOptionPane.showMessageDialog(this,
                    communicatorBundle.getString("Error_while_opening_file"));
            return;
        }

        if (importThread == null || !importThread.isAlive()) {
            importThread = new Thread(
                    new ImportContactsRunnable(this, this, importFile),
                    "import-contacts-thread");
            importThread.start();
        }
    }

    /**
     * Same result handling as addPrincipals, searching by uid in the given domain; no match adds
     * nothing and shows no message. Reached from package helpers through addContact.
     */
    private final void addUserSearched(String groupId, String name,
            String domain) {
        try {
            CollaborationException ce = null;

            iIMPrincipal[] pal = ImManager.connectionFactory.searchForiIMUsers(domain,
                    name, true).getPrincipals();
            if ((pal == null) || (pal.length == 0)) {
            } else if (pal.length > 1) {
                // let the user pick from the search results
                openMultiSelectDialog(name, pal, groupId);
            } else if (pal[0] instanceof iIMGroup) {
                addUsersToGroup(new String[] { "g:" + pal[0].getUID() },
                        groupId);
            } else {
                addUsersToGroup(UserCache.getUids(pal), groupId);
            }
        } catch (CollaborationException ce) {
            System.err.println(ce);
        }
    }

    /**
     * Selects the room that RoomManager.findRoom returns for the entered name; no room panel means
     * nothing happens.
     */
    private final void findRoom() {
        String name = JOptionPane.showInputDialog(this,
                communicatorBundle.getString("Enter_Room_To_Find"));

        if (name == null || name.length() == 0) {
            return;
        }

        if (roomPanel != null) {
            roomPanel.selectRoom(RoomManager.findRoom(name));
        }
    }

    // opens the custom status dialog
    private final void changeStatusDialog() {
        StatusDialog dialog = new StatusDialog(this, getCurrentState(),
                getCurrentStatusText());

        ImManager
                .debugLog("Communicator/changeStatus(): ns: "
                        + dialog.getMessage());

        if (!dialog.confirmed) {
            return; // cancel
        }

        // Only codes 1 and 3 update the status panel and state; any other code still gets
        // remembered below.
        switch (dialog.status) {
        case 1:
            statusPanel.setOnline(dialog.getMessage());
            setCurrentStatus(1,
                    dialog.getMessage());
            break;
        case 3:
            statusPanel.setAway(dialog.getMessage());
            setCurrentStatus(3,
                    dialog.getMessage());
            break;
        }
        rememberStatus(dialog.status, dialog.getMessage());
        // select the first menu item after the status is set
        ((JRadioButtonMenuItem) statusMenuItems.get(0)).setSelected(true);
        refreshStatusMenu();
    }

    // rearrange list of custom statuses
    private final void rememberStatus(int code, String label) {
        boolean statusExists = false;
        Properties props = ClientPolicy.getUserSettings();
        String newStatus = code + ConfigStore.getStatusSeparator() + label;
        int topItem = 0;
        int rank = 0;
        // check if the status already exists
        for (int i = 0; i < statusLabels.size(); i++) {
            if (newStatus.compareTo(ConfigStore.getCustomStatus(props, i)) == 0) {
                // this item already exists somewhere in property order
                statusExists = true;
                rank = i;
                // rearrange list by bumping up one spot of all items leading up
                // to this item
                for (int j = 0; j < i; j++) {
                    ConfigStore.setCustomStatus(props, rank - j,
                            ConfigStore.getCustomStatus(props, rank - j - 1));
                }
                ConfigStore.setCustomStatus(props, 0, newStatus);
                break;
            }
        }

        if (!statusExists) {
            // shift all stored statuses down by one
            for (int i = ConfigStore.getMaxCustomStatuses() - 1; i > 0; i--) {
                ConfigStore.setCustomStatus(props, i, ConfigStore.getCustomStatus(props, i - 1));
            }
            ConfigStore.setCustomStatus(props, 0, newStatus);
        }
        // Reloads the item lists from the settings just written, so statusMenuItems, statusValues
        // and statusLabels stay index-aligned with the stored order.
        loadStatusItems();
    }

    /**
     * Each stored entry is a code, the separator, then the label; it is split at the first
     * separator, and one character after it the label starts. Empty slots (null) are skipped.
     */
    private final void readCustomStatuses() {
        String statusString = null;
        statusValues = new ArrayList();
        statusLabels = new ArrayList();

        for (int i = 0; i < ConfigStore.getMaxCustomStatuses(); i++) {

            if ((statusString = ConfigStore.getCustomStatus(ClientPolicy.getUserSettings(), i)) != null) {
                statusValues.add(statusString.substring(0, statusString
                        .indexOf(ConfigStore.getStatusSeparator())));
                statusLabels
                        .add(statusString.substring(statusString
                                .indexOf(ConfigStore.getStatusSeparator()) + 1));
            }
        }
    }

    /**
     * State and text live in iIM, shared with the rest of the client; this window only reads them.
     */
    public final int getCurrentState() {
        return iIM.getState();
    }

    public final String getCurrentStatusText() {
        return iIM.getStatusText();
    }

    public final void showReconnecting() {
        statusPanel.setOffline(communicatorBundle
                .getString("pnlStatus_Reconnecting"));
    }

    public final void showReconnectingCount(String text) {
        statusPanel.setStatusText(StringUtility
                .substitute(
                        communicatorBundle
                                .getString("pnlStatus_Reconnecting_Count"),
                        "__MACRO__", text));
    }

    /**
     * Updates the shared state first, then sends the new status to the server asynchronously and
     * records it locally for the signed-in user.
     */
    public final void setCurrentStatus(int statusCode, String text) {
        ImManager.debugLog("Communicator/setCurrentStatus: " + statusCode
                + " " + text);

        iIM.setState(statusCode);
        iIM.setStatusText(text);
        UserStatus status = new UserStatus(statusCode, text, getCurrentState());
        UserStatusManager.setStatusAsync(ClientPolicy.getCurrentUser(),
                status);
        UserStatusManager.setUserStatus(ClientPolicy.getCurrentUser(),
                status);
    }

    /**
     * Re-sends the state held in iIM and redraws the status bar with its text and icon.
     */
    public final void refreshStatusDisplay() {
        setCurrentStatus(iIM.getState(),
                iIM.getStatusText());
        statusPanel.setStatus(iIM.getStatusText(), iIM.getState(),
                iIM.getStatusIcon());
    }

    /**
     * Only the View menu is rebuilt on opening; the other menus are revalidated because their
     * contents change through refreshMenus and refreshFileMenu.
     */
    public final void menuSelected(javax.swing.event.MenuEvent e) {

        if (e.getSource() == fileMenu) {
            fileMenu.revalidate();
        } else if (e.getSource() == viewMenu) {
            refreshViewMenu();
            viewMenu.revalidate();
        } else if (e.getSource() == toolsMenu) {
            toolsMenu.revalidate();
        } else if (e.getSource() == helpMenu) {
            helpMenu.revalidate();
        }
    }

    public final void menuDeselected(javax.swing.event.MenuEvent e) {
    }

    public final void menuCanceled(javax.swing.event.MenuEvent e) {
    }

    /**
     * Single handler for timer ticks and every menu or popup item; the source object decides the
     * action, with a wait cursor shown while it runs.
     */
    public final void actionPerformed(ActionEvent e) {
        setCursor(Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
        Object o = e.getSource();
        // Timer ticks are routed here because the timer was created with this window as its
        // listener.
        if (o == refreshTimer) {
            onRefreshTimer();
        } else if (o == onlineItem) {
            // Every status change requires a live connection; when disconnected a message is shown
            // and the state stays as it is.
            if (!ImManager.connectionFactory.isConnected()) {
                JOptionPane.showMessageDialog(
                        this,
                        communicatorBundle
                                .getString("pnlStatus_currentStatusAway"));
                return;
            }
            statusPanel.setOnline(communicatorBundle
                    .getString("pnlStatus_currentStatusOn"));
            setCurrentStatus(1,
                    communicatorBundle.getString("Online"));
        } else if (o == awayItem) {
            if (!ImManager.connectionFactory.isConnected()) {
                JOptionPane.showMessageDialog(
                        this,
                        communicatorBundle
                                .getString("pnlStatus_currentStatusAway"));
                return;
            }
            statusPanel.setAway(communicatorBundle
                    .getString("pnlStatus_currentStatusAway_1"));
            setCurrentStatus(3,
                    communicatorBundle.getString("Away"));
        } else if (o == customStatusItem) {
            if (!ImManager.connectionFactory.isConnected()) {
                JOptionPane.showMessageDialog(
                        this,
                        communicatorBundle
                                .getString("pnlStatus_currentStatusAway"));
                return;
            }
            changeStatusDialog();
            hideContextMenu();
        } else if (o == away1Item) {
            if (!ImManager.connectionFactory.isConnected()) {
                JOptionPane.showMessageDialog(
                        this,
                        communicatorBundle
                                .getString("pnlStatus_currentStatusAway"));
                return;
            }
            statusPanel
                    .setStatus(
                            communicatorBundle
                                    .getString("mi_status_awayMenuItem1"),
                            3,
                            IconLoader
                                    .loadIconWithFallback(
                                            "/com/sun/im/desktop/presenceicons/Away_24.gif",
                                            "/com/sun/im/desktop/default/presenceicons/Away_24.gif",
                                            this));
            setCurrentStatus(3, communicatorBundle
                    .getString("mi_status_awayMenuItem1"));
        } else if (o == away2Item) {
            if (!ImManager.connectionFactory.isConnected()) {
                JOptionPane.showMessageDialog(
                        this,
                        communicatorBundle
                                .getString("pnlStatus_currentStatusAway"));
                return;
            }
            statusPanel
                    .setStatus(
                            communicatorBundle
                                    .getString("mi_status_awayMenuItem2"),
                            3,
                            IconLoader
                                    .loadIconWithFallback(
                                            "/com/sun/im/desktop/presenceicons/Away_24.gif",
                                            "/com/sun/im/desktop/default/presenceicons/Away_24.gif",
                                            this));
            setCurrentStatus(3, communicatorBundle
                    .getString("mi_status_awayMenuItem2"));
        } else if (o == away3Item) {
            if (!ImManager.connectionFactory.isConnected()) {
                JOptionPane.showMessageDialog(
                        this,
                        communicatorBundle
                                .getString("pnlStatus_currentStatusAway"));
                return;
            }
            statusPanel
                    .setStatus(
                            communicatorBundle
                                    .getString("mi_status_awayMenuItem3"),
                            3,
                            IconLoader
                                    .loadIconWithFallback(
                                            "/com/sun/im/desktop/presenceicons/Away_24.gif",
                                            "/com/sun/im/desktop/default/presenceicons/Away_24.gif",
                                            this));
            setCurrentStatus(3, communicatorBundle
                    .getString("mi_status_awayMenuItem3"));
        } else if (o == away4Item) {
            if (!ImManager.connectionFactory.isConnected()) {
                JOptionPane.showMessageDialog(
                        this,
                        communicatorBundle
                                .getString("pnlStatus_currentStatusAway"));
                return;
            }
            statusPanel
                    .setStatus(
                            communicatorBundle
                                    .getString("mi_status_awayMenuItem4"),
                            3,
                            IconLoader
                                    .loadIconWithFallback(
                                            "/com/sun/im/desktop/presenceicons/Away_24.gif",
                                            "/com/sun/im/desktop/default/presenceicons/Away_24.gif",
                                            this));
            setCurrentStatus(3, communicatorBundle
                    .getString("mi_status_awayMenuItem4"));
        } else if (o == away5Item) {
            if (!ImManager.connectionFactory.isConnected()) {
                JOptionPane.showMessageDialog(
                        this,
                        communicatorBundle
                                .getString("pnlStatus_currentStatusAway"));
                return;
            }
            statusPanel
                    .setStatus(
                            communicatorBundle
                                    .getString("mi_status_awayMenuItem5"),
                            3,
                            IconLoader
                                    .loadIconWithFallback(
                                            "/com/sun/im/desktop/presenceicons/Away_24.gif",
                                            "/com/sun/im/desktop/default/presenceicons/Away_24.gif",
                                            this));
            setCurrentStatus(3, communicatorBundle
                    .getString("mi_status_awayMenuItem5"));
        } else if (o == invisibleItem) {
            if (!ImManager.connectionFactory.isConnected()) {
                JOptionPane.showMessageDialog(
                        this,
                        communicatorBundle
                                .getString("pnlStatus_currentStatusAway"));
                return;
            }
            statusPanel
                    .setStatus(
                            communicatorBundle
                                    .getString("mi_status_invisibleMenuItem"),
                            2,
                            IconLoader
                                    .loadIconWithFallback(
                                            "/com/sun/im/desktop/presenceicons/Offline_24.gif",
                                            "/com/sun/im/desktop/default/presenceicons/Offline_24.gif",
                                            this));
            setCurrentStatus(2,
                    communicatorBundle.getString("Offline"));
        } else if (ImManager.contactsEnabled && (o == alertStatusChangeItem)) {
            if (alertStatusChangeItem.isSelected()) {
                setStatusFromMenu(e, 0);
            } else {
                setStatusFromMenu(e, -1);
            }
        } else if (o == newGroupItem) {
            newGroup();
            hideContextMenu();
        } else if (o == renameGroupItem) {
            renameGroup();
            hideContextMenu();
        } else if (o == deleteItem) {
            // The tree is forced to rebuild after removal so deleted nodes disappear at once.
            contactPanel.removeSelectedNodes();
            contactPanel.refreshTree(true);
        } else if (ImManager.ALLOW_SETTINGS_CHANGES && (o == settingsItem)) {
            // Users who may administer, or the signed-in user, get the settings of the selected
            // user; others get a load error and then their own settings.
            if (contactPanel.getSelectedUsers() != null) {
                iIMUser ui = contactPanel.getSelectedUsers()[0];
                if (AccessControlUtil.canAdminister() ||
                        ClientPolicy.isCurrentUser(ui)) {
                    iIM.addUser(ui);
                } else {
                    Settings.showLoadError();
                    iIM.addUser(ClientPolicy.getCurrentUser());
                }
            } else {
                iIM.addUser(ClientPolicy.getCurrentUser());
            }
        } else if (o == addUsersItem) {
            openContactDialog();
        } else if (o == addUsersByIdItem) {
            addUserById(getSelectedGroup());
        } else if (ImManager.ALLOW_CHAT && (o == chatItem || o == chatPopupItem)) {
            openSelectedTab();
        } else if (ImManager.ALLOW_SEND_ALERTS && (o == alertItem || o == alertPopupItem)) {
            runAlert();
        } else if (ImManager.ALLOW_POLLS && o == pollItem) {
            runPoll();
        } else if (ImManager.ALLOW_ROOM_ACCESS && o == enterRoomItem) {
            openSelectedTab();
        } else if (ImManager.ALLOW_NEWS_ACCESS && o == newsItem) {
            iIM.refreshNews();
        } else if (o == helpTopicsItem) {
            HelpLauncher.showHelp("mainview");
        } else if (o == saveContactsItem) {
            exportContacts();
        } else if (o == importContactsItem) {
            importContacts();
        } else if (o == addConferenceItem) {
            openAddRoomDialog();
        } else if (o == deleteConferenceItem) {
            roomPanel.unsubscribeSelectedRoom();
        } else if (o == exitItem) {
            // The window is hidden without a second confirmation before the application exits.
            if (iIM.confirmExit(this)) {
                hideOrClose(false);
                iIM.exitApp(this);
            }
        } else if (o == toolBarItem) {
            // The setting is stored, applied to the side panel and the layout revalidated so the
            // tab area takes the freed space.
            boolean selected = toolBarItem.isSelected();
            ConfigStore.setToolbarVisible(ClientPolicy
                    .getUserSettings(), selected);
            sidePanel.setVisible(selected);
            this.validate();
            toolBarItem.setSelected(selected);
        } else if (o == statusBarItem) {
            boolean selected = statusBarItem.isSelected();
            ConfigStore.setStatusBarVisible(ClientPolicy
                    .getUserSettings(), selected);
            statusPanel.setVisible(selected);
            this.validate();
            // Top or bottom placement only matters while the status bar shows, so that choice is
            // enabled only with the bar on.
            statusBarAboveItem.setEnabled(selected);
        } else if (o == statusBarAboveItem) {
            boolean selected = statusBarAboveItem.isSelected();
            ConfigStore.setStatusBarOnTop(ClientPolicy
                    .getUserSettings(), selected);
            setStatusPanelSide(selected ? BorderLayout.NORTH
                    : BorderLayout.SOUTH);
        } else if (o == onlyOnlineItem) {
            boolean selected = onlyOnlineItem.isSelected();
            // The global filter flag changes first, then the tree is forced to rebuild so it reads
            // the new flag.
            ImManager.showOnlineOnly = selected;
            ConfigStore.setShowOnlineOnly(ClientPolicy
                    .getUserSettings(), selected);
            contactPanel.refreshTree(true);
        } else if (o == debugPropsItem) {
            showUserProperties(contactPanel.getSelectedUsers());
        } else if (o == expandItem) {
            // expand all
            contactPanel.setSelectedGroupExpanded(true);
            contactPanel.refreshBuddies();
        } else if (o == collapseItem) {
            // collapse all
            contactPanel.setSelectedGroupExpanded(false);
            contactPanel.refreshBuddies();
        }
        // check if status items are selected
        for (int i = 0; i < statusMenuItems.size(); i++) {
            if (o == statusMenuItems.get(i)) {
                if (!ImManager.connectionFactory.isConnected()) {
                    JOptionPane.showMessageDialog(this, communicatorBundle
                            .getString("pnlStatus_currentStatusAway"));
                    return;
                }
                switch (Integer.parseInt((String) statusValues.get(i))) {
                case 1:
                    statusPanel.setOnline((String) statusLabels.get(i));
                    setCurrentStatus(1,
                            (String) statusLabels.get(i));
                    break;
                case 3:
                    statusPanel.setAway((String) statusLabels.get(i));
                    setCurrentStatus(3,
                            (String) statusLabels.get(i));
                    break;
                }
                // The chosen status moves to the front of the stored list, which rebuilds the
                // custom items.
                rememberStatus(Integer.parseInt(
                        (String) statusValues.get(i)),
                        (String) statusLabels.get(i));
            }
        }
        setCursor(Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR));
    }

    /**
     * Joins the first four parts of the message and adds a fifth only when the bundle returns a
     * non-null string for it.
     */
    public final void showEmptyConferencesMessage(Component c) {
        String e_str = communicatorBundle.getString("Empty_Conferences_1")
                + communicatorBundle.getString("Empty_Conferences_2")
                + communicatorBundle.getString("Empty_Conferences_3")
                + communicatorBundle.getString("Empty_Conferences_4");
        String str = communicatorBundle.getString("Empty_Conferences_5");
        if (str != null) {
            e_str += str;
        }
        JOptionPane.showMessageDialog(c, e_str);
    }

    /**
     * Reacts to tab switches: restarts the refresh timer, switches toolbar mode and menus to the
     * new tab, refreshes its list and queues a RefreshTask to run later on the event thread.
     */
    public final void stateChanged(javax.swing.event.ChangeEvent e) {
        if (e.getSource() == tabs) {
            ImManager
                    .debugLog("Communicator.stateChanged(): TabbedPane has changed state");
            setCursor(Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
            refreshTimer.restart();
            if ((tabs.getSelectedIndex() == 0) && ImManager.contactsEnabled) {
                if (toolBarItem.isSelected()) {
                    sidePanel.setVisible(true);
                    sidePanel.setMode(0);
                }
                showContactsView();
                contactPanel.refreshBuddies();
            } else if (ImManager.ALLOW_ROOM_ACCESS || ImManager.conferenceTabEnabled) {
                roomPanel.refreshRoomList();
                if (toolBarItem.isSelected()) {
                    sidePanel.setVisible(true);
                    sidePanel.setMode(1);
                    showConferencesView();
                }
                showConferencesView();
                // Switching to the conference tab with no rooms known shows the empty-conferences
                // explanation each time.
                if (RoomManager.getRoomsVector().size() == 0) {
                    showEmptyConferencesMessage(Communicator.this);
                }
            }
            setCursor(Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR));
            repaint();
            SwingUtilities.invokeLater(new RefreshTask(this));
        }
    }

    /**
     * Moves the status bar to the given side of the content pane; side is a BorderLayout name such
     * as North or South.
     */
    private final void setStatusPanelSide(String side) {
        getContentPane().remove(statusPanel);
        statusPanel.remove(statusPanel.separator);
        // The separator is added back only when the bar is not on top; on top it is left out.
        if (!side.equals(BorderLayout.NORTH)) {
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            statusPanel.add(statusPanel.separator, gbc);
        }
        getContentPane().add(statusPanel, side);
        this.validate();
    }

    /**
     * Gives focus to the panel of the selected tab; a conference tab without a room panel returns
     * false.
     */
    public final boolean requestInitialFocus() {
        switch (selectedTabKind()) {
        case TAB_CONTACTS:
            return contactPanel.requestDefaultFocus();
        case TAB_CONFERENCES:
            return (roomPanel != null) ? roomPanel.requestDefaultFocus()
                    : false;
        default:
            return contactPanel.requestDefaultFocus();
        }
    }

    public final void popupMenuCanceled(PopupMenuEvent e) {
    }

    /**
     * The popup borrows items that belong to the bar menus, so it is emptied on closing and the
     * menus are rebuilt to take those items back.
     */
    public final void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        popupMenu.removeAll();
        refreshMenus();
    }

    public final void popupMenuWillBecomeVisible(PopupMenuEvent e) {

    }

    // Static accessors for package helpers such as IdleCheckThread and ImportContactsRunnable.
    static final boolean isStopped(Communicator c) {
        return c.closed;
    }

    static final JMenu getContactsMenu(Communicator c) {
        return c.fileMenu;
    }

    static final JMenuItem getImportContactsItem(Communicator c) {
        return c.importContactsItem;
    }

    static final void addContact(Communicator c, String groupId, String name, String domain) {
        c.addUserSearched(groupId, name, domain);
    }

}
