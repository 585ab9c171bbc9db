package unnamed;

import com.meltatra.im.client.iIM;
import com.meltatra.im.net.Destination;
import com.meltatra.im.net.Message;
import com.meltatra.im.net.QueueMsg;
import com.meltatra.im.net.Topic;
import com.meltatra.im.net.TopicMsg;
import com.meltatra.im.net.iIMUser;
import com.meltatra.im.util.FileUtility;
import com.meltatra.im.util.SafeResourceBundle;
import com.meltatra.im.util.StringUtility;
import com.sun.im.service.CollaborationException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JEditorPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class TopicView extends BaseFrame implements TopicEventListener,
        ChangeListener {
    // ~ Static fields/initializers ///////////////////////////////////////////

    static SafeResourceBundle topicBundle = new SafeResourceBundle(
            "com.meltatra.im.client.swing.topic.topic");

    /**
     * Holds the menu titles read by createMenu and the file-type label that saveTopic shows in its
     * save dialog.
     */
    static SafeResourceBundle swingBundle = new SafeResourceBundle(
            "com.meltatra.im.client.swing.swing");

    /**
     * These four strings are compared with the stored tab position from ConfigStore in
     * createMenuItems and applyTabPlacement. A stored value that matches none of them leaves every
     * tab radio item unselected and the tab placement unchanged.
     */
    private static final String TAB_TOP = "Top";

    private static final String TAB_LEFT = "Left";

    private static final String TAB_BOTTOM = "Bottom";

    private static final String TAB_RIGHT = "Right";

    // ~ Member fields ////////////////////////////////////////////////////////
    private ContextMenu popupMenu;

    // -- toolbar popup menu items --//
    private ButtonGroup tabGroup;

    /**
     * The four tab-position radio items share tabGroup. setViewMode disables all of them while the
     * tabs are hidden.
     */
    private JRadioButtonMenuItem tabTopItem;

    private JRadioButtonMenuItem tabBottomItem;

    private JRadioButtonMenuItem tabLeftItem;

    private JRadioButtonMenuItem tabRightItem;

    /**
     * Starts out matching the stored hide-tab setting, and selecting it runs toggleTabsHidden.
     */
    private JCheckBoxMenuItem hideTabsItem;

    /**
     * Selecting it runs toggleScroll, which flips the stored scroll setting. showMessage reads
     * that setting when it decides whether to scroll a rich message to its start.
     */
    private JCheckBoxMenuItem scrollItem;

    /**
     * Starts out matching the stored hide-toolbar setting, and selecting it toggles the toolbar
     * panel through setButtonsVisible.
     */
    private JCheckBoxMenuItem hideToolsItem;

    private JMenuItem nextItem;

    private JMenuItem previousItem;

    /**
     * This item and newMsgItem are not put into any menu by populateMenus. The static accessors
     * below hand them to package helpers.
     */
    private JMenuItem markSeenItem;

    private JMenuItem newMsgItem;

    private JMenuItem settingsItem;

    private JMenuItem sourceItem;

    private JMenuItem saveItem;

    private JMenuItem closeItem;

    // Menuitems Used by the MenuBar
    private JMenuItem propertiesItem;

    /**
     * Created only when ImManager.replyEnabled is set and null otherwise, so code that touches it
     * checks either the flag or for null.
     */
    private JMenuItem replyItem;

    /**
     * Created only when ImManager.forwardEnabled is set and null otherwise, with the same guards
     * as replyItem.
     */
    private JMenuItem forwardItem;

    private JMenuItem printItem;

    private JMenuItem editItem;

    private JMenuItem helpItem;

    private JMenu fileMenu;

    private JMenu viewMenu;

    private JMenu toolsMenu;

    private JMenu helpMenu;

    private JMenuBar menuBar;

    /**
     * Shows the attachments of the displayed message. It is added to contentPanel only while the
     * current message has files.
     */
    AttachmentPanel alertPanel;

    /**
     * Records whether alertPanel's panel is currently inside contentPanel, so that showMessage
     * adds or removes it only when that state has to change.
     */
    private boolean hasAlert = false;

    /**
     * While true, timer ticks are ignored. updatePauseButton sets it to true during construction,
     * so a new view starts paused.
     */
    private boolean paused = false;

    /**
     * Reread from the on-top setting on every setVisible(true). While it is true, setPaused
     * returns at once and the pause state stays as it is.
     */
    private boolean looping = false;

    /**
     * Holds the last text passed to setTitleText, so setPaused can rebuild the title with the
     * paused or normal template without losing that text.
     */
    private String titleSuffix = "";

    /**
     * Stays null until initTimer runs. refreshView, onTabChanged and saveState check for null, so
     * tab changes and hides that happen during construction do no refresh and save nothing.
     */
    private Timer refreshTimer = null;

    private Point savedLocation;

    private ListPopupListener popupListener;

    /**
     * Maps a message id to a Long holding the time in milliseconds of its last refresh, as read
     * and written by shouldRefresh.
     */
    private Hashtable lastRefreshTimes = new Hashtable(5);

    /**
     * Holds one topic id per real tab, at the same index as the tab in tabbedPane. The placeholder
     * tab for "no subscriptions" has no entry, so a size of 0 with one tab means only the
     * placeholder is showing.
     */
    private Vector tabTopicIds = new Vector(5);

    /**
     * Alert message ids that arrived while the selected tab already showed an alert. dismissAlert
     * takes them first-in, first-out.
     */
    private Vector pendingAlerts = new Vector(4);

    /**
     * Ids the user marked as seen. loadBulletin leaves them out, and this class only ever adds to
     * the list.
     */
    private Vector seenMsgIds = new Vector(5);

    /**
     * Id of the message that showMessage last displayed. loadBulletin clears it, and reply,
     * delete, edit and dismissAlert use it to find the message.
     */
    private String currentMsgId = null;

    /**
     * Assigned only through setCurrentBulletin, so the enabled state of the message menu items
     * always follows it.
     */
    private HistoryCursor currentBulletin;

    /**
     * Shared count of views: the constructor increments it after startUp and dispose decrements
     * it. The constructor also passes it as the index of the stored window position.
     */
    private static int openCount = 0;

    /**
     * Shared by all views. This class only removes ids from it, once a topic's tab is selected or
     * one of its messages is shown. Helpers reach the list itself through getOpenTopicIds.
     */
    private static Vector openTopicIds = new Vector();

    /**
     * Width, set in initComponents, that lets every button in buttonPanel show. Both the
     * constructor and setVisible use it as the lowest window width.
     */
    private int minWidth;

    // ~ Container fields /////////////////////////////////////////////////////

    JPanel contentPanel;

    JPanel unusedPanel;

    /**
     * Each tab holds its own MessagePanel, but only the selected one holds messagePane at any
     * time.
     */
    TopicTabbedPane tabbedPane;

    /**
     * Sits in the same grid cell as tabbedPane and is used instead of the tabs when they are
     * hidden. setViewMode keeps exactly one of the two visible.
     */
    MessagePanel tabScrollPane;

    /**
     * The single editor pane for every tab. A Swing component has only one parent, so the code
     * keeps moving this pane between the tab panels and tabScrollPane.
     */
    JEditorPane messagePane;

    JPanel toolbarPanel;

    JButton previousButton;

    JButton playPauseButton;

    JButton nextButton;

    JPanel buttonPanel;

    JPanel southPanel;

    JButton imButton;

    JButton settingsButton;

    JButton subscribeButton;

    JButton manageButton;

    JButton postButton;

    JButton deleteButton;

    JButton closeButton;

    JButton helpButton;

    EtchedBorder panelBorder;

    // ~ Constructors /////////////////////////////////////////////////////////
    public TopicView() {
        // Must run first, because it computes minWidth, which the size clamp below needs.
        initComponents();

        Dimension d = ConfigStore.getTopicSize(ClientPolicy.getUserSettings());
        ImManager.debugLog("d.width: " + d.width);

        // For example, a stored width of 300 with a minWidth of 415 gives a window 415 wide, while
        // the stored height is kept.
        if (d.width < minWidth)
            d.width = minWidth;

        setSize(d);
        // Passes the number of views already open, so the second view asks ConfigStore for
        // position index 1.
        setLocation(ConfigStore.getTopicPos(ClientPolicy.getUserSettings(),
                openCount));
        // Runs before the increment below, so openCount still excludes this view while it starts
        // up.
        startUp();

        openCount++;
        ImManager.debugLog("   DEBUG TOPIC: CREATED \n");
    }

    // ~ Private methods //////////////////////////////////////////////////////
    private final void initComponents() {
        contentPanel = new JPanel();
        toolbarPanel = new JPanel();
        buttonPanel = new JPanel();
        southPanel = new JPanel();

        tabbedPane = new TopicTabbedPane();
        tabScrollPane = new MessagePanel();
        messagePane = new JEditorPane();

        previousButton = new JButton();
        playPauseButton = new JButton();
        nextButton = new JButton();
        imButton = new JButton();
        settingsButton = new JButton();
        subscribeButton = new JButton();
        postButton = new JButton();
        deleteButton = new JButton();
        manageButton = new JButton();
        closeButton = new JButton();
        helpButton = new JButton();

        panelBorder = new EtchedBorder();

        popupMenu = new ContextMenu();

        // Goes through the overridden setVisible, whose hide branch calls saveState. With
        // refreshTimer still null, nothing is written.
        setVisible(false);
        String title = topicBundle.getString("TopicView_title_default");
        setTitle(title);
        getAccessibleContext().setAccessibleDescription(title);
        // Closing goes through windowClosing and closeView, which may refuse when the lock-close
        // setting is on.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        getContentPane().setLayout(new BorderLayout(0, 0));

        initMenus();

        contentPanel.setBorder(panelBorder);
        contentPanel.setLayout(new GridBagLayout());

        tabbedPane.setAutoscrolls(true);
        // tabbedPane and tabScrollPane both take grid cell (0,0) and fill it both ways.
        // setViewMode makes only one of them visible.
        contentPanel.add(tabbedPane, new GridBagConstraints(0, 0, 1, 1, 1.0,
                1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

        contentPanel.add(tabScrollPane, new GridBagConstraints(0, 0, 2, 1,
                1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

        // Messages are shown as read-only HTML. showMessage and MessagePanel write the content
        // into this pane.
        messagePane.setEditable(false);
        messagePane.setContentType("text/html");
        messagePane.setEditorKit(new HtmlEditorKit());

        tabScrollPane.setFrame(this);
        tabScrollPane.setViewportView(messagePane);
        tabScrollPane.attachEditorPane(messagePane);

        // Built here but not added to the layout. showMessage adds it in grid row 2 when a message
        // has attachments.
        alertPanel = new AttachmentPanel(this);

        FlowLayout f1 = new FlowLayout(FlowLayout.CENTER, 2, 2);

        toolbarPanel.setLayout(f1);

        getContentPane().add("Center", contentPanel);

        previousButton.setToolTipText(topicBundle
                .getString("TopicView_previous"));
        previousButton.setIcon(IconLoader.loadIcon(
                "/com/meltatra/im/client/images/left.gif", this));
        // Uses the first character of the bundle value as the mnemonic key.
        previousButton.setMnemonic(topicBundle.getString(
                "TopicView_previous_M").charAt(0));

        toolbarPanel.add(previousButton);

        playPauseButton.setToolTipText(topicBundle
                .getString("TopicView_play_pause"));
        playPauseButton.setMnemonic(topicBundle.getString(
                "TopicView_play_pause_M").charAt(0));

        // Sets the play icon and paused = true, and enables the button only when rotation is
        // turned on.
        updatePauseButton();
        toolbarPanel.add(playPauseButton);

        nextButton.setToolTipText(topicBundle.getString("TopicView_next"));
        nextButton.setIcon(IconLoader.loadIcon(
                "/com/meltatra/im/client/images/right.gif", this));
        nextButton.setMnemonic(topicBundle.getString("TopicView_next_M")
                .charAt(0));
        toolbarPanel.add(nextButton);

        FlowLayout f2 = new FlowLayout(FlowLayout.RIGHT, 2, 2);

        buttonPanel.setLayout(f2);
        CheckBoxFactory.configureButton(imButton, topicBundle,
                "TopicView_im", "TopicView_im_M", null, null);

        // In single-window mode the IM button is shown. Otherwise it stays out of the panel and is
        // hidden and disabled.
        if (ImManager.singleWindow) {
            buttonPanel.add(imButton);
        }
        else {
            imButton.setVisible(false);
            imButton.setEnabled(false);
        }

        settingsButton.setHorizontalTextPosition(SwingConstants.CENTER);
        settingsButton.setVerticalTextPosition(SwingConstants.BOTTOM);
        settingsButton.setVerticalAlignment(SwingConstants.BOTTOM);
        settingsButton.setText(topicBundle.getString("TopicView_settings"));
        // The settings button is placed only when the access check allows user settings. Its
        // listener is added either way.
        if (AccessControlUtil.canUseUserSettings() == true) {
            buttonPanel.add(settingsButton);
        }

        CheckBoxFactory.configureButton(postButton, topicBundle,
                "TopicView_btnPost", "TopicView_btnPost_M", null,
                "TopicView_btnPost_toolTipText");

        // Post and delete start disabled. updateButtonsForTab enables them from the selected
        // topic's privileges.
        postButton.setEnabled(false);
        buttonPanel.add(postButton);
        CheckBoxFactory.configureButton(deleteButton, topicBundle,
                "TopicView_btnDelete", "TopicView_btnDelete_M", null,
                "TopicView_btnDelete_toolTipText");

        deleteButton.setEnabled(false);
        buttonPanel.add(deleteButton);

        CheckBoxFactory.configureButton(subscribeButton, topicBundle,
                "TopicView_subscribe", "TopicView_subscribe_M", null, null);

        buttonPanel.add(subscribeButton);

        if (ImManager.ALLOW_NEWS_MANAGEMENT) {
            CheckBoxFactory.configureButton(manageButton, topicBundle,
                    "TopicView_manage", "TopicView_manage_M", null, null);

            buttonPanel.add(manageButton);
        }

        // The same button is labelled close in single-window mode and exit otherwise. Its action
        // is closeView(true) in both cases.
        if (ImManager.singleWindow) {
            CheckBoxFactory.configureButton(closeButton, topicBundle,
                    "TopicView_close", "TopicView_close_M", null, null);
        }
        else {
            CheckBoxFactory.configureButton(closeButton, topicBundle,
                    "TopicView_exit", "TopicView_exit_M", null, null);
        }
        buttonPanel.add(closeButton);

        CheckBoxFactory.configureButton(helpButton, topicBundle,
                "TopicView_help", "TopicView_help_M", null, null);

        buttonPanel.add(helpButton);
        // f1 has the same 2-pixel gaps as f2, and alignment does not change a FlowLayout's
        // preferred width, so this measures buttonPanel's own row width. For example, 400 pixels
        // of buttons and gaps gives a minWidth of 415.
        minWidth = f1.preferredLayoutSize(buttonPanel).width + 15;
        ImManager.debugLog("minWidthSoAllButtonsShow: " + minWidth);

        southPanel.setLayout(new BorderLayout(0, 0));

        southPanel.add("North", toolbarPanel);
        southPanel.add("Center", buttonPanel);

        getContentPane().add("South", southPanel);

        // One listener serves both the editor pane's mouse events and the popup menu's visibility
        // events.
        popupListener = new ListPopupListener(this);
        popupMenu.addPopupMenuListener(popupListener);
        messagePane.addMouseListener(popupListener);

        previousButton.addActionListener(this);
        playPauseButton.addActionListener(this);
        nextButton.addActionListener(this);
        postButton.addActionListener(this);
        deleteButton.addActionListener(this);
        // Tab changes reach onTabChanged through stateChanged.
        tabbedPane.addChangeListener(this);

        settingsButton.addActionListener(this);

        if (ImManager.ALLOW_NEWS_MANAGEMENT) {
            manageButton.addActionListener(this);
        }

        helpButton.addActionListener(this);
        closeButton.addActionListener(this);
        subscribeButton.addActionListener(this);
        imButton.addActionListener(this);
    }

    /**
     * Returns a menu with a title and mnemonic from swingBundle. A null key gives a title of one
     * space, and a null or empty mnemonic leaves the menu without one.
     */
    private JMenu createMenu(String aKey, String aMnemonicKey) {
        String name;
        if (aKey != null) {
            name = swingBundle.getString(aKey);
        }
        else {
            name = null;
        }

        String mnemonic;
        if (aMnemonicKey != null) {
            mnemonic = swingBundle.getString(aMnemonicKey);
        }
        else {
            mnemonic = null;
        }

        JMenu item;
        if (name != null) {
            item = new JMenu(name);
        }
        else {
            item = new JMenu(" ");
        }

        if ((mnemonic != null) && (mnemonic.length() > 0)) {
            item.setMnemonic(mnemonic.charAt(0));
        }
        return item;
    }

    private final void initMenus() {
        // Menus are created before createMenuItems and populateMenus, because populateMenus fills
        // the menus that exist at that point.
        menuBar = new JMenuBar();
        fileMenu = createMenu("menuTitle_File", "menuTitle_File_M");
        viewMenu = createMenu("menuTitle_View", "menuTitle_View_M");
        toolsMenu = createMenu("menuTitle_Tools", "menuTitle_Tools_M");
        helpMenu = createMenu("menuTitle_Help", "menuTitle_Help_M");
        menuBar.add(fileMenu);
        menuBar.add(viewMenu);
        menuBar.add(toolsMenu);
        menuBar.add(helpMenu);
        createMenuItems();
        populateMenus();
        setJMenuBar(menuBar);
    }

    private final void createMenuItems() {
        // The stored tab position decides which radio item starts selected. It is compared with
        // the TAB_ constants below.
        String s = ConfigStore.getTopicTabPos(ClientPolicy.getUserSettings());
        tabGroup = new ButtonGroup();
        tabTopItem = CheckBoxFactory.createRadioItem(this, topicBundle,
                "TopicView_miTabNorth___new_JMenuItem",
                "TopicView_miTabNorth___new_JMenuItem_M", tabGroup);
        tabRightItem = CheckBoxFactory.createRadioItem(this, topicBundle,
                "TopicView_miTabEast___new_JMenuItem",
                "TopicView_miTabEast___new_JMenuItem_M", tabGroup);
        tabBottomItem = CheckBoxFactory.createRadioItem(this, topicBundle,
                "TopicView_miTabSouth___new_JMenuItem",
                "TopicView_miTabSouth___new_JMenuItem_M", tabGroup);
        tabLeftItem = CheckBoxFactory.createRadioItem(this, topicBundle,
                "TopicView_miTabWest___new_JMenuItem",
                "TopicView_miTabWest___new_JMenuItem_M", tabGroup);
        // At most one of these matches, and an unknown value leaves all four unselected.
        tabTopItem.setSelected(s.equals(TAB_TOP));
        tabRightItem.setSelected(s.equals(TAB_RIGHT));
        tabBottomItem.setSelected(s.equals(TAB_BOTTOM));
        tabLeftItem.setSelected(s.equals(TAB_LEFT));

        hideTabsItem = CheckBoxFactory.createCheckBoxMenuItem(this, topicBundle,
                "TopicView_hidetab___new_JMenuItem",
                "TopicView_hidetab___new_JMenuItem_M", null);
        hideTabsItem.setSelected(ConfigStore
                .isTopicHideTab(ClientPolicy.getUserSettings()));
        hideToolsItem = CheckBoxFactory.createCheckBoxMenuItem(this, topicBundle,
                "TopicView_hidetools___new_JMenuItem",
                "TopicView_hidetools___new_JMenuItem_M", null);
        hideToolsItem.setSelected(ConfigStore
                .isTopicHideTool(ClientPolicy.getUserSettings()));
        scrollItem = CheckBoxFactory.createCheckBoxMenuItem(this, topicBundle,
                "TopicView_scroll___new_JMenuItem",
                "TopicView_scroll___new_JMenuItem_M", null);

        nextItem = CheckBoxFactory.createMenuItem(this, topicBundle,
                "TopicView_miNext___new_JMenuItem",
                "TopicView_miNext___new_JMenuItem_M", null);
        previousItem = CheckBoxFactory.createMenuItem(this, topicBundle,
                "TopicView_miPrevious___new_JMenuItem",
                "TopicView_miPrevious___new_JMenuItem_M", null);
        markSeenItem = CheckBoxFactory.createMenuItem(this, topicBundle,
                "TopicView_miMarkAsSeen___new_JMenuItem",
                "TopicView_miMarkAsSeen___new_JMenuItem_M", null);
        newMsgItem = CheckBoxFactory.createMenuItem(this, topicBundle,
                "TopicView_newmsg___new_JMenuItem",
                "TopicView_newmsg___new_JMenuItem_M", null);
        sourceItem = CheckBoxFactory.createMenuItem(this, topicBundle,
                "TopicView_source___new_JMenuItem",
                "TopicView_source___new_JMenuItem_M", null);

        settingsItem = CheckBoxFactory
                .createMenuItem(this, topicBundle, "TopicView_settings",
                        "TopicView_settings_M", null);

        saveItem = CheckBoxFactory.createMenuItem(this, topicBundle,
                "TopicView_save___new_JMenuItem",
                "TopicView_save___new_JMenuItem_M", null);

        // Close in single-window mode, exit otherwise, matching the label choice for closeButton.
        if (ImManager.singleWindow) {
            closeItem = CheckBoxFactory
                    .createMenuItem(this, topicBundle, "btnClose_text",
                            "btnClose_text_M", "btnClose_text_A");
        }
        else {
            closeItem = CheckBoxFactory
                    .createMenuItem(this, topicBundle, "TopicView_exit",
                            "TopicView_exit_M", "TopicView_exit_A");
        }

        // Menuitems Used by the MenuBar
        propertiesItem = CheckBoxFactory.createMenuItem(this, topicBundle,
                "TopicView_properties___new_JMenuItem",
                "TopicView_properties___new_JMenuItem_M", null);

        if (ImManager.replyEnabled) {
            replyItem = CheckBoxFactory.createMenuItem(this, topicBundle,
                    "TopicView_reply___new_JMenuItem",
                    "TopicView_reply___new_JMenuItem_M", null);
        }
        if (ImManager.forwardEnabled) {
            forwardItem = CheckBoxFactory.createMenuItem(this, topicBundle,
                    "TopicView_forward___new_JMenuItem",
                    "TopicView_forward___new_JMenuItem_M", null);
        }

        // The print item has no mnemonic key, only the key passed as the last argument.
        printItem = CheckBoxFactory.createMenuItem(this, topicBundle,
                "TopicView_print___new_JMenuItem", null,
                "TopicView_print___new_JMenuItem_A");

        editItem = CheckBoxFactory.createMenuItem(this, topicBundle,
                "TopicView_edit___new_JMenuItem",
                "TopicView_edit___new_JMenuItem_M", null);

        helpItem = CheckBoxFactory.createMenuItem(this, topicBundle,
                "TopicView_help_MenuItem", "TopicView_help_MenuItem_M",
                "TopicView_help_MenuItem_A");
    }

    /**
     * Each menu is emptied first, so this can run again through populateMenusFor without adding
     * items twice.
     */
    private final void populateMenus() {
        fileMenu.removeAll();
        fileMenu.add(saveItem);
        fileMenu.add(printItem);
        fileMenu.addSeparator();
        fileMenu.add(closeItem);

        viewMenu.removeAll();
        viewMenu.add(scrollItem);
        viewMenu.addSeparator();
        viewMenu.add(hideToolsItem);
        viewMenu.add(hideTabsItem);
        viewMenu.add(tabTopItem);
        viewMenu.add(tabRightItem);
        viewMenu.add(tabBottomItem);
        viewMenu.add(tabLeftItem);

        toolsMenu.removeAll();
        toolsMenu.add(propertiesItem);
        // Added only under the same flags that decided whether the items were created, so a null
        // item is never added.
        if (ImManager.replyEnabled) {
            toolsMenu.add(replyItem);
        }
        if (ImManager.forwardEnabled) {
            toolsMenu.add(forwardItem);
        }
        toolsMenu.add(sourceItem);
        // add the settings item only when settings are enabled
        if (ImManager.ALLOW_SETTINGS_CHANGES) {
            toolsMenu.add(settingsItem);
        }
        else {
            // Disable if not shown
            settingsItem.setEnabled(false);
        }
        helpMenu.removeAll();
        helpMenu.add(helpItem);
    }

    private final void startUp() {
        // Tabs are added before the timer exists, so the onTabChanged calls they trigger do
        // nothing. loadTabs loads the bulletin itself.
        loadTabs();
        initTimer();
        // The window is shown before refreshView, because refreshView returns early while the
        // frame is not visible.
        setVisible(true);
        refreshView();
    }

    private final void applyTabPlacement() {
        // Writes the value it reads back to ConfigStore unchanged, then maps it to a Swing
        // placement. An unknown value keeps the current placement.
        String tabpos = ConfigStore.getTopicTabPos(ClientPolicy
                .getUserSettings());
        ConfigStore.setTopicTabPos(ClientPolicy.getUserSettings(), tabpos);

        if (tabpos.equals(TAB_TOP))
            tabbedPane.setTabPlacement(SwingConstants.TOP);
        else if (tabpos.equals(TAB_BOTTOM))
            tabbedPane.setTabPlacement(SwingConstants.BOTTOM);
        else if (tabpos.equals(TAB_RIGHT))
            tabbedPane.setTabPlacement(SwingConstants.RIGHT);
        else if (tabpos.equals(TAB_LEFT))
            tabbedPane.setTabPlacement(SwingConstants.LEFT);
    }

    /**
     * Stores the size when iconified. With the on-top setting, hiding and showing again goes
     * through the overridden setVisible, which saves state and then reapplies every stored
     * setting.
     */
    public final void windowIconified(WindowEvent e) {
        ConfigStore.setTopicSize(ClientPolicy.getUserSettings(), getSize());

        if (ConfigStore.isTopicOnTop(ClientPolicy.getUserSettings())) {
            setVisible(false);
            setVisible(true);
        }
    }

    public final void windowDeiconified(WindowEvent e) {
    }

    /**
     * Passes confirm = true, so closing the window may lead to the exit-application prompt in
     * closeView.
     */
    public final void windowClosing(WindowEvent e) {
        closeView(true);
    }

    private final void loadTabs() {
        ImManager.debugLog("DEBUG: TopicView.loadTabs()");
        // Adds one tab for each subscribed topic, in the order the store returns them. With no
        // topics, it adds a single placeholder tab, and addTabAt gives that tab an empty bulletin.
        Topic[] topics = MessageStore.getSubscribedTopics();

        if (topics != null && topics.length > 0) {
            for (int index = 0; index < topics.length; index++) {
                addTab(topics[index].getUID());
            }
            // Needed because onTabChanged skips loading while refreshTimer is still null.
            loadBulletin();
            return;
        }

        addTab(null);
    }

    private final void initTimer() {
        ImManager.debugLog("   DEBUG TOPIC: initTimer()");
        // The delay comes from the stored scroll interval. Because this view is the listener, each
        // tick arrives in actionPerformed with the timer as its source. refreshView sets the delay
        // again on every refresh.
        refreshTimer = new Timer(ConfigStore.getTopicScrollInterval(
                ClientPolicy.getUserSettings()), this);

        refreshTimer.start();
    }

    /**
     * Changes only the pane's tab placement, without writing to ConfigStore. The next
     * setVisible(true) reapplies the stored position.
     */
    private final void setTabPlacement(int where) {
        tabbedPane.setTabPlacement(where);
    }

    private final void toggleTabsHidden() {
        // Holds whether the tabs are visible before the toggle. If they are visible, true is
        // stored as the hide-tab setting and the view switches to the single panel; if they are
        // hidden, false is stored and the tabs come back.
        boolean isTabHidden = tabbedPane.isVisible();
        ConfigStore.setTopicHideTab(ClientPolicy.getUserSettings(),
                isTabHidden);
        setViewMode(isTabHidden);
    }

    //show the panel if b is true, the tabs if b is false
    private final void setViewMode(boolean b) {
        // true shows tabScrollPane and moves messagePane out of the selected tab's panel into it.
        // false does the reverse.
        tabbedPane.setVisible(!b);
        tabScrollPane.setVisible(b);

        if (b) {
            ((MessagePanel) tabbedPane.getSelectedComponent()).getViewport()
                    .remove(messagePane);
            tabScrollPane.setViewportView(messagePane);
        }
        else {
            tabScrollPane.getViewport().remove(messagePane);
            ((MessagePanel) tabbedPane.getSelectedComponent())
                    .setViewportView(messagePane);
        }

        // The tab-position choices are disabled while the tabs are hidden.
        for (Enumeration bi = tabGroup.getElements(); bi.hasMoreElements();)
            ((JRadioButtonMenuItem) bi.nextElement()).setEnabled(!b);

        // The visibility and parent changes above need a new layout pass to take effect.
        invalidate();
        validate();
    }

    private final boolean isBusy() {
        // Busy if the base frame reports busy, or if the panel now showing messages is scrolling.
        return super.busy || currentPane().scrolling;
    }

    private final synchronized void onTabChanged() {
        int index = tabbedPane.getSelectedIndex();

        // Skipped until the timer exists, so tab additions during startUp cause no refresh. An
        // index of -1 means no tab is selected.
        if ((refreshTimer != null) && (index >= 0)) {
            // The placeholder tab has no topic id, so the index is checked against tabTopicIds
            // first.
            if (index < tabTopicIds.size()) {
                String s = (String) tabTopicIds.elementAt(index);
                openTopicIds.removeElement(s);
            }

            // selectTab took messagePane out of the old tab's panel, so it is put into the newly
            // selected one here.
            if (tabbedPane.isVisible())
                ((MessagePanel) tabbedPane.getSelectedComponent())
                        .setViewportView(messagePane);

            repaint();
            // Must run before loadBulletin, which clears currentMsgId. dismissAlert needs the id
            // of the message that was on screen before the switch.
            dismissAlert();
            loadBulletin();
            setTitleText(topicBundle.getString("TopicView_updating"));
            updateButtonsForTab();
            refreshView();
        }
    }

    /*
     * Decides whether to move to another tab; returns true if a different
     * tab was selected.
     */
    private final boolean selectPendingTab() {
        // Without rotation, the view never leaves the current tab: a finished bulletin is
        // reloaded, and false is returned.
        if (!ConfigStore.isTopicRotate(ClientPolicy.getUserSettings())) {
            if ((currentBulletin != null) && currentBulletin.atEnd()) {
                loadBulletin();
            }
            return false;
        }

        //if no tab is selected, select the next tab
        if (currentBulletin == null) {
            // With no bulletin loaded yet, the view moves to the next tab. For example, on the
            // placeholder tab nextTabIndex gives 0.
            selectTab(nextTabIndex());
            return true;
        }

        // if the current bulletin is empty but dirty, reload it; if it is
        // still empty, change the tab.
        if (currentBulletin.isEmpty() && currentBulletin.dirty) {
            // An empty bulletin that is already marked dirty gets one reload. If it is still
            // empty, the new cursor is marked dirty and the view moves on.
            loadBulletin();
            
            if (!currentBulletin.isEmpty()) {
                return false;
            }
            
            currentBulletin.dirty = true;
            selectTab(nextTabIndex());
            return true;
        }

        // an empty bulletin that isn't dirty yet gets marked dirty
        if (currentBulletin.isEmpty() && !currentBulletin.dirty) {
            // An empty bulletin is first only marked dirty and kept for one more tick. For
            // example, tick 1 finds it empty and marks it, and tick 2 reloads it and leaves the
            // tab if it is still empty.
            currentBulletin.dirty = true;
            return false;
        }
        
        // the end of the current bulletin has been reached, or it's dirty
        if (currentBulletin.atEnd() || currentBulletin.dirty) {
            // With a single tab, nextTabIndex returns the selected index, so the bulletin is
            // reloaded in place instead of switching.
            int newTab = nextTabIndex();
            
            //if tab is same, then update current bulletin with loadBulletin
            if (newTab == tabbedPane.getSelectedIndex()) {
                loadBulletin();
                return false;
            }
            
            selectTab(newTab);
            return true;
        }
        return false;
    }

    private final void selectTab(int newTab) {
        int oldTab = tabbedPane.getSelectedIndex();

        // Ignores a switch to the current tab and a negative index. For example, selectAlertTab
        // passes -1 when there is no alerts tab.
        if (oldTab == newTab || newTab < 0)
            return;

        // The pane is taken out of the old tab first. setSelectedIndex then fires stateChanged,
        // and onTabChanged puts the pane into the new tab and reloads the bulletin.
        if (tabbedPane.isVisible())
            // take over the center frame
            ((MessagePanel) tabbedPane.getSelectedComponent()).getViewport()
                    .remove(messagePane);

        tabbedPane.setSelectedIndex(newTab);

        updateButtonsForTab();
    }

    private final void refreshView() {
        // Does nothing before initTimer has run or while the frame is hidden.
        if ((refreshTimer == null) || !isVisible()) {
            return;
        }

        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // Setting the delay from the stored interval and restarting the timer means a manual Next
        // also starts a full wait before the next automatic step.
        refreshTimer.setDelay(ConfigStore.getTopicScrollInterval(ClientPolicy
                .getUserSettings()));
        refreshTimer.restart();

        // When a tab switch happened, the change event already refreshed the new tab through
        // onTabChanged, so only the cursor is reset here.
        if (selectPendingTab()) {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            return;
        }

        else if (currentBulletin.isEmpty()) {
            // An empty bulletin shows the HTML "empty" message.
            showMessage(null);
        }
        else if (currentBulletin.atEnd() && tabTopicIds.size() == 1) {
            // With one tab at the end of its bulletin, the next message is shown and the bulletin
            // is then rebuilt from the store.
            showMessage(currentBulletin.next());
            loadBulletin();
        }
        else if (currentBulletin.atEnd()) {
            // Calls itself as if the timer had fired again. The next selectPendingTab sees the
            // bulletin at its end and moves to another tab or reloads this one.
            refreshView(); // pretend timer went off again right away
        }
        else {
            // On a single tab holding one message, the bulletin is rebuilt instead of being
            // advanced.
            if (currentBulletin.size() == 1 && tabTopicIds.size() == 1)
                loadBulletin();
            else
                showMessage(currentBulletin.next());
        }
        
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    /*
     * update the title and content panel to reflect the selected message, msg
     * may be null in which case the content panel displays an html "empty"
     * message
     */
    private final void showMessage(Message msg) {
        // The empty title and empty HTML are shown first, then replaced below when msg is not
        // null, so a null msg leaves the "empty" view on screen.
        int currentTabIndex = tabbedPane.getSelectedIndex();
        setTitleText(topicBundle.getString("TopicView_Title_Empty"));

        StringBuffer htmlEmpty = new StringBuffer();
        htmlEmpty.append("<html><body bgcolor=white>");
        htmlEmpty.append("<p>");
        htmlEmpty.append(topicBundle.getString("TopicView_Empty_Content"));
        htmlEmpty.append("</p>");
        htmlEmpty.append("</body></html>");

        messagePane.setBackground(Color.white);
        currentPane().displayText(messagePane, htmlEmpty.toString());

        // Receives msg even when it is null. hasFiles then decides whether the attachment row
        // should be shown.
        alertPanel.replaceMessage(msg);
        boolean showAlerts = alertPanel.hasFiles();

        // The panel is added or removed only when its shown state changes, so it is never added
        // twice.
        if (hasAlert != showAlerts) // need to change the visibility
        {
            if (hasAlert)
                contentPanel.remove(alertPanel.getPanel());
            else
                contentPanel.add(alertPanel.getPanel(),
                        new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0,
                                GridBagConstraints.NORTHWEST,
                                GridBagConstraints.NONE, new Insets(2, 5,
                                        2, 5), 0, 0));
            contentPanel.validate();
        }
        hasAlert = showAlerts;

        if (msg != null) {
            currentMsgId = msg.getMsgid();
            // Fills __MACRO__ with the subject and __MACRO1__ with the sender's display name, or
            // with an empty string when the message has no sender.
            setTitleText(StringUtility.substitute(StringUtility.substitute(
                    topicBundle.getString("TopicView_title_core"),
                    "__MACRO__", msg.getSubject()), "__MACRO1__",
                    (msg.getFrom() != null) ? UserCache.getDisplayName(msg.getFrom().getUID()) : ""));

            // Hashtable and URL bodies go through displayMessage, and shouldRefresh decides
            // whether to reload the content. Any other body is cast to String and shown as text.
            if ((msg.getBody() instanceof Hashtable)
                    || (msg.getBody() instanceof URL)) {
                currentPane().displayMessage(messagePane, msg,
                        shouldRefresh(msg), true);

                // Scrolls to the start only when the scroll setting is on, the pane is not already
                // scrolling and the frame is showing.
                if (ConfigStore.isTopicScroll(ClientPolicy.getUserSettings())
                        && !currentPane().scrolling && isVisible()) {
                    currentPane().scrollToStart();
                }
            }
            else {
                currentPane().displayText(messagePane, (String) msg.getBody());
            }
        }

        currentPane().scrollToTop();

        if (currentTabIndex >= 0) {
            // The placeholder tab has no topic id, so there is nothing to remove from
            // openTopicIds.
            if (tabTopicIds.size() == 0) {
                return;
            }

            String curTopicid = (String) tabTopicIds.elementAt(currentTabIndex);
            openTopicIds.removeElement(curTopicid);
        }
    }

    private final MessagePanel currentPane() {
        // Returns the panel that should hold messagePane: the selected tab's panel while the tabs
        // are visible, and tabScrollPane while they are hidden.
        return (tabbedPane.isVisible()) ? (MessagePanel) tabbedPane
                .getSelectedComponent() : tabScrollPane;
    }

    private final int nextTabIndex() {
        // Wraps to the first tab. For example, with 3 topics and index 2 selected, 3 >= 3 gives 0.
        // With only the placeholder tab the size is 0, so the result is also 0.
        int index = tabbedPane.getSelectedIndex();
        if (++index >= tabTopicIds.size()) {
            index = 0;
        }
        return index;
    }

    private final void setCurrentBulletin(HistoryCursor cursor) {
        currentBulletin = cursor;
        // A null cursor or an empty bulletin disables the message actions. For example, the
        // placeholder's empty cursor turns off save, print, properties and source.
        boolean enabled = (cursor != null && !currentBulletin.isEmpty());
        saveItem.setEnabled(enabled);
        printItem.setEnabled(enabled);
        propertiesItem.setEnabled(enabled);
        sourceItem.setEnabled(enabled);

        // replyItem and forwardItem may be null when their features are off.
        if (replyItem != null)
            replyItem.setEnabled(enabled);

        if (forwardItem != null)
            forwardItem.setEnabled(enabled);

        if (editItem != null)
            editItem.setEnabled(enabled);
    }

    private final void addTab(String s) {
        addTabAt(s, -1);
    }

    private final void addTabAt(String topicId, int i) {
        ImManager.debugLog("DEBUG: TopicView.createTab(): s: " + topicId);
        // Topic ids are empty while a tab exists only when that tab is the placeholder, so it is
        // removed before a real tab is added.
        if (tabTopicIds.size() <= 0 && tabbedPane.getTabCount() > 0) {
            tabbedPane.removeTabAt(0);
        }

        MessagePanel scrollPane = new MessagePanel(20, 30);
        // setViewportView moves messagePane into the new panel, taking it out of whichever panel
        // held it. onTabChanged later moves it back to the selected tab.
        scrollPane.setViewportView(messagePane);

        // A null id builds the "no subscriptions" placeholder. It adds nothing to tabTopicIds and
        // gets an empty bulletin.
        if (topicId == null) {
            currentPane().displayText(messagePane, "Empty");
            setTitleText(topicBundle.getString("TopicView_no_subscriptions"));
            setCurrentBulletin(new HistoryCursor(new Vector(1), "empty"));
            scrollPane.add(messagePane);

            if (i < 0) {
                tabbedPane.addTab(topicBundle
                        .getString("TopicView_Title_Empty"), scrollPane);
            }
            else {
                tabbedPane.insertTab(topicBundle
                        .getString("TopicView_Title_Empty"), null, scrollPane,
                        null, i);
            }
        }
        else {
            // A negative i appends. Any other value inserts at i in both tabTopicIds and
            // tabbedPane, so their indices stay in line.
            if (i < 0) {
                tabTopicIds.addElement(topicId);
                tabbedPane.addTab(((Destination) MessageStore
                        .getTopic(topicId)).getName(), scrollPane);
            }
            else {
                tabTopicIds.insertElementAt(topicId, i);
                tabbedPane.insertTab(((Destination) MessageStore
                        .getTopic(topicId)).getName(), null, scrollPane, null,
                        i);
            }
        }

        // Called directly because appending a tab after the selected one does not change the
        // selection, so stateChanged would not fire.
        onTabChanged();
    }

    // ~ Methods for interface implementations ////////////////////////////////
    public final void onTopicEvent(TopicEvent event) {
        // Handling of the event is passed to the Swing event thread through
        // SubscriptionEventRunnable.
        SwingUtilities.invokeLater(new SubscriptionEventRunnable(this, event));
    }

    private final void newAlert(String newMsgId) {
        ImManager.debugLog("   DEBUG TOPIC: ADD New Alert Message");

        // A null id means there are no more alerts, and the alert mark is cleared from the
        // selected tab.
        if (newMsgId == null) { //no more alerts
            tabbedPane.setAlertAt(tabbedPane.getSelectedIndex(), false);
            return;
        }

        //if not shown, popup the alert tab
        if (!tabbedPane.hasAlertAt(tabbedPane.getSelectedIndex())) {
            // The check is on the selected tab's alert mark. When it is clear, the new alert is
            // shown at once with a bulletin built from every id in the alerts topic.
            Vector msgIds = null;
            String[] ids = MessageStore
                    .getTopicMessageIds(MessageStore.alertsTopicId);

            if ((msgIds = ImManager.toVector(ids)) == null) {
                ImManager
                        .debugLog("TopicView.newAlertMessage(): unknown error occured getting ids");
                msgIds = new Vector(2);
            }

            //set the current bulletin and select the Alert tab
            setCurrentBulletin(new HistoryCursor(msgIds,
                    MessageStore.alertsTopicId));
            // Switches to the alerts tab, or does nothing when that tab is missing and indexOf
            // returns -1.
            selectAlertTab();

            //show the new alert
            currentMsgId = newMsgId;
            showMessage(MessageStore.getTopicMessage(MessageStore.alertsTopicId,
                    newMsgId));

            boolean minimize = ConfigStore.isAlertMinimize(ClientPolicy
                    .getUserSettings());

            //show the alert window
            WindowRegistry.showAlertWindow(this, minimize , true);

            //mark the tab as containing alerts
            tabbedPane.setAlertAt(tabbedPane.getSelectedIndex(), true);

            // Unless the setting asks for the alert window to be minimized, the frame is kept on
            // top.
            if (!minimize) {
                setOnTop(true);
            }
        }
        else {
            //mark the alert as pending, change title to show how many
            //are pending.
            pendingAlerts.addElement(newMsgId);
            String title = StringUtility.substitute(topicBundle
                    .getString("n_alerts_waiting"), "__MACRO__", String
                    .valueOf(pendingAlerts.size()));
            setTitle(title);
            getAccessibleContext().setAccessibleDescription(title);
        }
    }

    private final void selectAlertTab() {
        selectTab(tabTopicIds.indexOf(MessageStore.alertsTopicId));
    }

    private final void setTitleText(String ss) {
        // Cache the title text for use when paused
        titleSuffix = ss;

        // The title uses the selected topic only when a tab is selected and real topic ids exist.
        // Otherwise, for example on the placeholder tab, the empty title is shown.
        if ((tabbedPane.getSelectedIndex() >= 0) && (tabTopicIds.size() > 0)) {
            Destination selectedDest = MessageStore.getTopic(((String) tabTopicIds
                    .elementAt(tabbedPane.getSelectedIndex())));

            // A topic id the store no longer resolves gives the offline title.
            if (selectedDest == null) {
                String title = topicBundle.getString("TopicView_offline");
                setTitle(title);
                getAccessibleContext().setAccessibleDescription(title);
            }
            else {
                String title = new String();

                // The paused template is used only when rotation is on, since pausing has no
                // effect without it. __MACRO1__ is the topic name and __MACRO2__ is the given
                // text.
                if (paused && ConfigStore.isTopicRotate(ClientPolicy
                        .getUserSettings())) {
                    title = StringUtility.substitute(topicBundle
                            .getString("TopicView_title_paused"),
                            "__MACRO1__", selectedDest.getName());
                }
                else {
                    title = StringUtility
                            .substitute(topicBundle
                                    .getString("TopicView_title"),
                                    "__MACRO1__", selectedDest.getName());
                }

                title = StringUtility.substitute(title, "__MACRO2__", ss);
                setTitle(title);
                getAccessibleContext().setAccessibleDescription(title);
            }
        }
        else {
            String title = topicBundle.getString("TopicView_Title_Empty");
            setTitle(title);
            getAccessibleContext().setAccessibleDescription(title);
        }
    }

    /*
     * Rebuilds the current bulletin from the message ids of the selected tab,
     * leaving out messages marked as seen.
     */
    private final void loadBulletin() {
        // Cleared first, so the menu actions are disabled while the bulletin is rebuilt, and stay
        // disabled if no topic is selected.
        setCurrentBulletin(null);
        currentMsgId = null;
        
        int i = tabbedPane.getSelectedIndex();

        if ((i >= 0) && (tabTopicIds.size() > 0)) {
            String selectedTopicId = (String) tabTopicIds.elementAt(i);
            Vector result = null;
            String[] ids = MessageStore.getTopicMessageIds(selectedTopicId);

            // A null id list means the topic's bulletin was not found. An empty cursor named
            // "empty" is used instead.
            if ((result = ImManager.toVector(ids)) == null) {
                ImManager.debugLog("Bulletin Board Was Not Found "
                        + selectedTopicId);
                setCurrentBulletin(new HistoryCursor(new Vector(1), "empty"));
                return;
            }

            // removeElement drops only the first copy of each seen id. For example, ids [a, b, c]
            // with seen [b] leave [a, c].
            for (int lastKnownMsgIndex = 0; lastKnownMsgIndex < seenMsgIds
                    .size(); ++lastKnownMsgIndex) {
                if (result.contains(seenMsgIds.elementAt(lastKnownMsgIndex))) {
                    result.removeElement(seenMsgIds
                            .elementAt(lastKnownMsgIndex));
                }
            }

            // recreate the current bulletin.
            setCurrentBulletin(new HistoryCursor(result, selectedTopicId));
        }
        else {
            setCurrentBulletin(new HistoryCursor(new Vector(1), "empty"));
        }
    }

    private final void removeTab(String s) {
        ImManager.debugLog("DEBUG TopicView.removeTab(): id: " + s);

        // With no tabs at all, nothing is removed.
        if (tabbedPane.getTabCount() < 1)
            return;

        // A placeholder is appended before the last tab goes, so the pane never ends up with no
        // tabs. For example, removing the only topic adds the placeholder at index 1, then removes
        // index 0, which leaves the placeholder at 0 and no topic ids.
        if (tabbedPane.getTabCount() == 1) {
            addTab(null);
        }

        int k = tabTopicIds.indexOf(s);

        if (k >= 0) {
            // If the tab being removed is selected, tab 0 is selected first. selectTab does
            // nothing when k is already 0.
            if ((tabbedPane.getSelectedIndex() == k)) {
                selectTab(0);
            }

            // The id and the tab are removed at the same index, so tabTopicIds and tabbedPane stay
            // in line.
            tabTopicIds.removeElementAt(k);
            tabbedPane.removeTabAt(k);
        }

        // messagePane may have been inside the removed panel, so it is put back into whichever
        // panel is now showing.
        if (tabbedPane.isVisible())
            ((MessagePanel) tabbedPane.getSelectedComponent()).setViewportView(messagePane);
        else
            tabScrollPane.setViewportView(messagePane);
    }

    /**
     * Returns true when the current time is greater than the time stored for the message id, and
     * then stores the current time.
     */
    private final boolean shouldRefresh(Message msg) {
        long msgRefreshLimit = 0;

        if (msg instanceof TopicMsg)
            msgRefreshLimit = ((TopicMsg) msg).getRefreshRate();
        else
            msgRefreshLimit = ((QueueMsg) msg).getRefreshRate();

        // no limit
        if (msgRefreshLimit == 0) {
            msgRefreshLimit = 1000000;
        }

        // A message seen for the first time is stored with time 1, so its first check always
        // returns true. For example, if that check runs at time t, t is stored, and a later check
        // at t+500 also returns true.
        if (!lastRefreshTimes.containsKey(msg.getMsgid())) {
            lastRefreshTimes.put(msg.getMsgid(), new Long(1));
        }

        Long y = (Long) lastRefreshTimes.get(msg.getMsgid());

        if (System.currentTimeMillis() > y.longValue()) {
            lastRefreshTimes.put(msg.getMsgid(), new Long(System
                    .currentTimeMillis()));
            return true;
        }
        else
            return false;
    }

    private final void setPaused(boolean aBooleanValue) {
        // Does nothing while looping is set from the on-top setting.
        if (looping) {
            return; // pause won't work when we are forcing looping
        }
        paused = aBooleanValue;
        // The title is rebuilt from the cached text so that the paused template turns on or off.
        setTitleText(titleSuffix);

        if (paused) {
            // The icon shows the action the next click will take: play while paused, pause while
            // running.
            playPauseButton.setIcon(IconLoader.loadIcon(
                    "/com/meltatra/im/client/images/play.gif", this));
        }
        else {
            playPauseButton.setIcon(IconLoader.loadIcon(
                    "/com/meltatra/im/client/images/pause.gif", this));
        }
    }

    public final void updatePauseButton() {
        boolean canLoop = ConfigStore.isTopicRotate(ClientPolicy
                .getUserSettings());
        // Usable only when rotation is on. It always puts the view in the paused state and shows
        // the play icon.
        playPauseButton.setEnabled(canLoop);
        ImManager.debugLog("updatePauseButton, doLooping: " + canLoop);
        paused = true;
        playPauseButton.setIcon(IconLoader.loadIcon(
                "/com/meltatra/im/client/images/play.gif", this));
    }

    private final void refreshCurrent() {
        // Ignored while busy, so a Next click during scrolling or a busy frame does nothing.
        if (isBusy())
            return;

        refreshView();
    }

    private final void previousMessage() {
        if (isBusy())
            return;
        if (currentBulletin == null) {
            return;
        }

        // A true result from retreat leads to the last message. That is on the current tab without
        // rotation, or on the previous tab with rotation.
        if (currentBulletin.retreat()) {
            if (!ConfigStore.isTopicRotate(ClientPolicy.getUserSettings())) {
                currentBulletin.last(); // always cycle on the last message
                showMessage(currentBulletin.current());
            }
            else {
                int index = tabbedPane.getSelectedIndex();
                // Wraps backwards. For example, with 3 tabs and index 0 selected, index 2 is
                // chosen.
                index = (index == 0) ? tabbedPane.getTabCount() - 1 : index - 1;
                selectTab(index);
                // selectTab reloads currentBulletin through onTabChanged, so last() here positions
                // the cursor on the newly selected tab's bulletin.
                currentBulletin.last(); // always cycle on the last message
                showMessage(currentBulletin.current());
            }
        }
        else {
            // A false result from retreat passes the display to refreshView.
            refreshView();
        }
    }

    private final void markMsgSeen() {
        ImManager.debugLog("  DEBUG TOPIC: MARK MSG SEEN");

        if (currentBulletin == null) {
            return;
        }

        Message currMsg = currentBulletin.current();

        if (currMsg == null) {
            return;
        }

        // The id is only recorded here. The message drops out of the bulletin the next time
        // loadBulletin rebuilds it.
        seenMsgIds.addElement(currMsg.getMsgid());
        refreshView();
    }

    private final void noOp() {
    }

    private final void dismissAlert() {
        Message msg = MessageStore.getTopicMessage(MessageStore.alertsTopicId,
                currentMsgId);

        // When the current message is not in the alerts topic, the alert mark is simply cleared
        // from the selected tab.
        if (msg == null) {
            tabbedPane.setAlertAt(tabbedPane.getSelectedIndex(), false);
            return;
        }

        // Unless delivery status is requested, the frame stops being kept on top. setVisible(true)
        // uses the same setting to decide on top.
        if (!ConfigStore.isAlertRequestDeliveryStatus(ClientPolicy
                .getUserSettings())) {
            setOnTop(false);
        }

        // The current alert is posted through MessageFactory before the next pending one is shown.
        MessageFactory.postMessage(msg);

        //try to show the next pending alert
        if (pendingAlerts.size() > 0) {
            currentMsgId = ((String) pendingAlerts.firstElement());
            pendingAlerts.removeElementAt(0);
            // The mark is cleared before newAlert runs, so newAlert shows the queued alert instead
            // of queueing it again.
            tabbedPane.setAlertAt(tabbedPane.getSelectedIndex(), false);
            newAlert(currentMsgId);
        }
        else {
            tabbedPane.setAlertAt(tabbedPane.getSelectedIndex(), false);
        }
    }

    private final void setButtonsVisible(boolean visible) {
        toolbarPanel.setEnabled(visible);
        toolbarPanel.setVisible(visible);
        // The stored setting is the reverse of visible, since ConfigStore keeps a hide-toolbar
        // flag.
        ConfigStore.setTopicHideTool(ClientPolicy.getUserSettings(), !visible);
    }

    private final void viewSource() {
        // Shows the pane's current HTML as text under the view-source title.
        EditorUtil.showText(EditorUtil.getHtml(messagePane), topicBundle
                .getString("miViewSource"));
    }

    /**
     * Removes the listeners that initComponents and the item setup registered. replyItem is
     * touched only when replyEnabled, since it is null otherwise.
     */
    private final void removeListeners() {
        messagePane.removeMouseListener(popupListener);
        popupMenu.removePopupMenuListener(popupListener);

        previousButton.removeActionListener(this);
        playPauseButton.removeActionListener(this);
        nextButton.removeActionListener(this);
        postButton.removeActionListener(this);
        deleteButton.removeActionListener(this);
        tabbedPane.removeChangeListener(this);

        settingsButton.removeActionListener(this);
        if (ImManager.ALLOW_NEWS_MANAGEMENT) {
            manageButton.removeActionListener(this);
        }
        closeButton.removeActionListener(this);
        helpButton.removeActionListener(this);
        subscribeButton.removeActionListener(this);
        imButton.removeActionListener(this);

        if (popupMenu != null) {
            nextItem.removeActionListener(this);
            previousItem.removeActionListener(this);
            markSeenItem.removeActionListener(this);
            newMsgItem.removeActionListener(this);
            scrollItem.removeActionListener(this);
            sourceItem.removeActionListener(this);
            settingsItem.removeActionListener(this);
            hideToolsItem.removeActionListener(this);
            saveItem.removeActionListener(this);

            if (ImManager.replyEnabled) {
                replyItem.removeActionListener(this);
            }

            printItem.removeActionListener(this);
            editItem.removeActionListener(this);
        }
    }

    public final void dispose() {
        // Tabs and listeners are removed before the count changes and the view is taken out of
        // iIM's list.
        tabbedPane.removeAll();
        removeListeners();
        
        openCount--;
        iIM.removeNewsItem(this);

        // The timer is stopped but not set to null, so the setVisible(false) that follows still
        // passes saveState's null check and stores position, size and toolbar state.
        refreshTimer.stop();
        setVisible(false);

        alertPanel.detachListeners();
        super.dispose();
    }

    public final void saveState() {
        // Does nothing until startUp has created the timer, so hides during construction write no
        // state.
        if (refreshTimer != null) {
            ConfigStore.setTopicPos(ClientPolicy.getUserSettings(),
                    getLocation());
            ConfigStore.setTopicSize(ClientPolicy.getUserSettings(), getSize());
            ConfigStore.setTopicHideTool(ClientPolicy.getUserSettings(),
                    !toolbarPanel.isVisible());
        }
    }

    public final void closeView(boolean confirm) {
        // With the lock-close setting, the window is shown again and stays open.
        if (ConfigStore.isTopicLockClose(ClientPolicy.getUserSettings())) {
            setVisible(true);
            return;
        }

        // Without confirm, or when WindowRegistry reports no open windows, only this view is
        // disposed. Otherwise the user is asked to confirm, and a yes exits the application
        // through iIM.
        if (!confirm || !WindowRegistry.hasOpenWindows()) {
            dispose();
        }
        else {
            if (iIM.confirmExit(this)) {
                iIM.exitApp(this);
            }
        }
    }

    private final void saveTopic() {
        ImManager.debugLog("  DEBUG TOPIC: SaveTopic()");
        if (currentBulletin == null) {
            return;
        }

        Message m = currentBulletin.current();

        // With no current message, an error dialog is shown instead of the file chooser.
        if (m == null) {
            JOptionPane.showMessageDialog(this, topicBundle
                    .getString("Error_saving_content"));
        }
        else {
            String selectedText = EditorUtil.getHtml(messagePane);

            // Offers the message subject as the file name, with an .html extension. Cancelling
            // returns null and nothing is saved.
            File saveTopicFile = FileChooser.chooseSaveFile(this, m
                    .getSubject(), ".html", swingBundle
                    .getString("HTML_Files"));

            if (saveTopicFile == null) {
                return;
            }
            else {
                // Saves the pane's current HTML, not the raw message body, using ImManager.worker.
                FileUtility.save(saveTopicFile, selectedText, ImManager.worker);
            }
        }
        return;
    }

    private final void showProperties() {
        ImManager.debugLog("    DEBUG TOPIC: Show Props");

        // Does nothing on a missing or empty bulletin, and otherwise shows the current message's
        // properties.
        if ((currentBulletin == null) || currentBulletin.isEmpty()) {
            return;
        }
        Message msg = currentBulletin.current();
        TableColumns.showMessageProperties(msg);
    }

    private final void forwardMsg() {
        try {
            ImManager.debugLog("  DEBUG TOPIC: forwardMsg()");

            // Forwarding needs the send-alerts privilege. Without it, the no-privilege message is
            // shown.
            if (!AccessControlUtil.canSendAlerts()) {
                JOptionPane.showMessageDialog(this,
                        iIM.noPrivilegeMessage);
            }
            else {
                if (currentBulletin == null) {
                    return;
                }

                Message msg = currentBulletin.current();

                if (msg == null) {
                    return;
                }

                iIM.deliverMessage(msg);
            }
        }
        catch (Exception e) {
            ImManager.debugLog("Exception from cabSendAlerts()");
            JOptionPane.showMessageDialog(this, topicBundle
                    .getString("Unknown_error_occurred"));
        }
    }

    private final void replyMsg() {
        // Uses the topic of the selected tab and currentMsgId to find the message. Its sender
        // becomes the single chat principal passed to iIM.
        if (currentMsgId == null)
            return;

        Message alertMsg = MessageStore.getTopicMessage(
                (String) tabTopicIds.elementAt(tabbedPane.getSelectedIndex()),
                currentMsgId);

        iIMUser[] users = new iIMUser[1];
        users[0] = UserCache.getSenderUser(alertMsg);

        iIM.updateChatPrincipals(users);
    }

    private final void toggleScroll() {
        // Flips the stored scroll setting. showMessage reads it for the next rich message.
        boolean value = ConfigStore.isTopicScroll(ClientPolicy.getUserSettings());
        ConfigStore.setTopicScroll(ClientPolicy.getUserSettings(), !value);
    }

    private final void addMsg() {
        ImManager.debugLog("DEBUG: TopicView.addMsg()");

        // Not allowed on the placeholder tab or the alerts topic.
        if (tabTopicIds.size() == 0)
            return;

        Topic topic = MessageStore.getTopic((String) tabTopicIds
                .elementAt(tabbedPane.getSelectedIndex()));

        if (topic != null && topic.getUID().equals(MessageStore.alertsTopicId))
            return;

        try {
            if (topic != null) {

                // Posting needs write access to the topic. Only then does a one-topic destination
                // list go to iIM.deliverMessages.
                if (!AccessControlUtil.canWriteDestination(topic)) {
                    JOptionPane.showMessageDialog(this, topicBundle
                            .getString("You_do_not_have_the_proper_privilege"));
                    return;
                }

                Vector dest = new Vector(2);
                dest.addElement(topic);
                iIM.deliverMessages(dest, null, 0);
            }
            else {
                JOptionPane.showMessageDialog(this, topicBundle
                        .getString("Could_not_find_topic")
                        + topic);
            }
        }
        catch (Exception ex) {
            JOptionPane.showMessageDialog(this, topicBundle
                    .getString("Unknown_error_occurred_1"));
        }
    }

    private final void deleteMsg() {
        ImManager.debugLog("DEBUG: TopicView.deleteMsg()");

        // The placeholder tab and the alerts topic are skipped, the same as in addMsg.
        if (tabTopicIds.size() == 0)
            return;
        String selectedTopicId = (String) tabTopicIds.elementAt(tabbedPane
                .getSelectedIndex());
        Topic topic = MessageStore.getTopic(selectedTopicId);
        if (topic != null && topic.getUID().equals(MessageStore.alertsTopicId))
            return;
        try {
            if (topic != null) {
                // Deleting needs manage rights on the topic, and acts on the message named by
                // currentMsgId.
                if (!AccessControlUtil.canManageDestination(topic)) {
                    JOptionPane.showMessageDialog(this, topicBundle
                            .getString("You_do_not_have_manage_privileges_for"));
                    return;
                }
                else {
                    try {
                        Message msg = MessageStore.getTopicMessage(
                                selectedTopicId, currentMsgId);

                        if (msg == null) {
                            return;
                        }

                        // After the delete, refreshCurrent moves the display on unless the view is
                        // busy.
                        ImManager.connectionFactory.delMsg(topic, msg);
                        refreshCurrent();
                    }
                    catch (CollaborationException ce) {
                        JOptionPane.showMessageDialog(this, ce.getMessage());
                    }
                }
            }
            else {
                JOptionPane.showMessageDialog(this, topicBundle
                        .getString("Could_not_find_topic")
                        + topic);
            }
        }
        catch (Exception ex) {
            JOptionPane.showMessageDialog(this, topicBundle
                    .getString("Unknown_error_occurred_1"));
        }
    }

    private final void editMsg() {
        if (tabTopicIds.size() == 0)
            return;
        int selectedTabIndex = tabbedPane.getSelectedIndex();
        String selectedTopicId = (String) tabTopicIds.elementAt(selectedTabIndex);

        try {

            // Editing needs manage rights on the selected topic.
            if (!AccessControlUtil.canManageDestination(MessageStore
                    .getTopic(selectedTopicId))) {
                JOptionPane.showMessageDialog(this, topicBundle
                        .getString("You_must_have_manage_privileges_to"));
                return;
            }
        }
        catch (Exception ex) {
            JOptionPane.showMessageDialog(this, topicBundle
                    .getString("Unknown_error_occurred_2"));
        }

        Topic topic = MessageStore.getTopic(selectedTopicId);

        // The message is looked up in the selected topic by currentMsgId. The compose dialog is
        // opened only when the store finds it.
        Message msg = MessageStore.getTopicMessage(selectedTopicId, currentMsgId);

        if (msg == null) {
            return;
        }

        //the message is being edited
        new MessageComposeDialog(msg, topic);
    }

    // ~ Extensions ///////////////////////////////////////////////////////////
    // ~ java.awt.Component ///////////////////////////////////////////////////
    public final void setVisible(boolean visible) {
        // Get the latest values from the configstore
        if (visible) {
            // On show, the frame is made visible first and every stored view setting is read
            // again: looping, resizability, tab position, tab or panel mode, toolbar, size and
            // on-top.
            super.setVisible(visible);
            looping = ConfigStore.isTopicOnTop(ClientPolicy.getUserSettings());
            setResizable(!ConfigStore.isTopicLockResize(ClientPolicy
                    .getUserSettings()));
            applyTabPlacement();
            setViewMode(ConfigStore.isTopicHideTab(ClientPolicy
                    .getUserSettings()));
            setButtonsVisible(!ConfigStore.isTopicHideTool(ClientPolicy
                    .getUserSettings()));

            Dimension d = ConfigStore
                    .getTopicSize(ClientPolicy.getUserSettings());
            ImManager.debugLog("d.width: " + d.width);

            // Applies the same minimum width as the constructor, so a stored narrow size still
            // shows every button.
            if (d.width < minWidth)
                d.width = minWidth;

            setSize(d);

            invalidate();
            validate();

            setOnTop(ConfigStore.isAlertRequestDeliveryStatus(ClientPolicy
                    .getUserSettings()));
        }
        else {
            // On hide, state is saved before the frame goes away. That happens only once
            // refreshTimer exists.
            saveState();
            super.setVisible(visible);
        }
    }

    // ~ ActionListener ///////////////////////////////////////////////////////
    public final void actionPerformed(ActionEvent e) {
        // Every action is ignored while the current panel is scrolling.
        if (currentPane().scrolling)
            return;

        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        Object o = e.getSource();

        if (o == refreshTimer) {
            // Timer ticks do nothing while the view is busy or paused, and refresh only when
            // rotation is on. Since a new view starts paused, the timer has no effect until play
            // is pressed.
            if (isBusy() || paused) {
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                return;
            }

            if (ConfigStore.isTopicRotate(ClientPolicy.getUserSettings())) {
                refreshView();
            }
        }
        else if (o == previousButton) {
            previousMessage();
        }
        else if (o == playPauseButton) {
            setPaused(!paused);
        }
        else if (o == nextButton) {
            refreshCurrent();
        }
        else if (o == settingsButton) {
            iIM.addUser(ClientPolicy.getCurrentUser());
        }
        else if (ImManager.ALLOW_NEWS_MANAGEMENT && o == manageButton) {
            iIM.clearNews();
        }
        else if (o == closeButton) {
            closeView(true);
        }
        else if (o == helpButton || o == helpItem) {
            HelpLauncher.showHelp("viewtopics");
        }
        else if (o == subscribeButton) {
            iIM.reloadNews();
        }
        else if (o == imButton) {
            iIM.setBuddyListVisible(false);
        }
        else if (o == postButton) {
            addMsg();
        }
        else if (o == deleteButton) {
            deleteMsg();
        }

        // came from a menu
        else if (o instanceof JMenuItem) {
            // Every menu action first clears the pause. JRadioButtonMenuItem and JCheckBoxMenuItem
            // are subclasses of JMenuItem, so they also arrive in this branch.
            setPaused(false);

            if (o == nextItem) {
                refreshCurrent();
            }
            else if (o == previousItem) {
                previousMessage();
            }
            else if (o == newMsgItem) {
                addMsg();
            }
            else if (o == hideToolsItem) {
                setButtonsVisible(!toolbarPanel.isVisible());
            }
            else if (o == markSeenItem) {
                markMsgSeen();
            }
            else if (o == sourceItem) {
                viewSource();
            }
            else if (o == settingsItem) {
                iIM.addUser(ClientPolicy.getCurrentUser());
            }
            else if (o == saveItem) {
                saveTopic();
            }
            else if (ImManager.replyEnabled && o == replyItem) {
                replyMsg();
            }
            else if (ImManager.forwardEnabled && o == forwardItem) {
                forwardMsg();
            }
            else if (o == propertiesItem) {
                showProperties();
            }
            else if (o == scrollItem) {
                toggleScroll();
            }
            else if (o == hideTabsItem) {
                toggleTabsHidden();
            }
            else if (o == tabTopItem) {
                setTabPlacement(SwingConstants.TOP);
            }
            else if (o == tabBottomItem) {
                setTabPlacement(SwingConstants.BOTTOM);
            }
            else if (o == tabRightItem) {
                setTabPlacement(SwingConstants.RIGHT);
            }
            else if (o == tabLeftItem) {
                setTabPlacement(SwingConstants.LEFT);

            }
            else if (o == editItem) {
                editMsg();
            }
            else if (o == closeItem) {
                closeView(true);
            }
            else if (o == printItem) {
                TableColumns.printPane(this, getTitle(), messagePane);
            }
        }
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    private final void updateButtonsForTab() {
        ImManager.debugLog("DEBUG: TopicView.updateButtonsforTab()");

        // Both buttons start disabled and stay that way on the placeholder tab and on the alerts
        // tab.
        postButton.setEnabled(false);
        deleteButton.setEnabled(false);
        
        if (tabTopicIds.size() == 0) {
            return;
        }

        // The id is compared, since the alerts topic is already gone from the store while its tab
        // is being removed.
        String topicId = (String) tabTopicIds.elementAt(tabbedPane.getSelectedIndex());
        if (topicId.equals(MessageStore.alertsTopicId)) {
            return;
        }
        Topic topic = MessageStore.getTopic(topicId);

        // Manage rights enable both delete and post, while write rights alone enable only post.
        if (AccessControlUtil.canManageDestination(topic)) {
            deleteButton.setEnabled(true);
            postButton.setEnabled(true);
        }

        if (AccessControlUtil.canWriteDestination(topic)) {
            postButton.setEnabled(true);
        }
    }

    // ~ ChangeListener ///////////////////////////////////////////////////////
    public final void stateChanged(ChangeEvent e) {
        // Only changes from tabbedPane lead to onTabChanged.
        if (e.getSource() == tabbedPane)
            onTabChanged();
    }

    public static final int getOpenCount() {
        return openCount;
    }

    // Static accessors for package helpers such as ListPopupListener and SubscriptionEventRunnable.
    static final Vector getOpenTopicIds() {
        // Returns the shared list itself, so helpers' changes are seen by every view.
        return openTopicIds;
    }

    /**
     * These static accessors give package helpers such as ListPopupListener and
     * SubscriptionEventRunnable the fields and methods of a given view.
     */
    static final ContextMenu getPopupMenu(TopicView v) {
        return v.popupMenu;
    }

    static final Vector getTabTopicIds(TopicView v) {
        return v.tabTopicIds;
    }

    static final boolean isLoopingFor(TopicView v) {
        return v.looping;
    }

    static final String getCurrentMsgId(TopicView v) {
        return v.currentMsgId;
    }

    static final JRadioButtonMenuItem getTabTopItem(TopicView v) {
        return v.tabTopItem;
    }

    static final JRadioButtonMenuItem getTabBottomItem(TopicView v) {
        return v.tabBottomItem;
    }

    static final JRadioButtonMenuItem getTabLeftItem(TopicView v) {
        return v.tabLeftItem;
    }

    static final JRadioButtonMenuItem getTabRightItem(TopicView v) {
        return v.tabRightItem;
    }

    static final JCheckBoxMenuItem getHideTabsItem(TopicView v) {
        return v.hideTabsItem;
    }

    static final JCheckBoxMenuItem getScrollItem(TopicView v) {
        return v.scrollItem;
    }

    static final JCheckBoxMenuItem getHideToolsItem(TopicView v) {
        return v.hideToolsItem;
    }

    static final JMenuItem getReplyItem(TopicView v) {
        return v.replyItem;
    }

    static final JMenuItem getMarkSeenItem(TopicView v) {
        return v.markSeenItem;
    }

    static final JMenuItem getNewMsgItem(TopicView v) {
        return v.newMsgItem;
    }

    static final JMenuItem getPropertiesItem(TopicView v) {
        return v.propertiesItem;
    }

    static final JMenuItem getForwardItem(TopicView v) {
        return v.forwardItem;
    }

    static final JMenuItem getSourceItem(TopicView v) {
        return v.sourceItem;
    }

    static final JMenuItem getSettingsItem(TopicView v) {
        return v.settingsItem;
    }

    static final JMenuItem getEditItem(TopicView v) {
        return v.editItem;
    }

    static final JMenuItem getSaveItem(TopicView v) {
        return v.saveItem;
    }

    static final JMenuItem getPrintItem(TopicView v) {
        return v.printItem;
    }

    /**
     * Rebuilds the menus from scratch, as populateMenus first empties each one.
     */
    static final void populateMenusFor(TopicView v) {
        v.populateMenus();
    }

    static final void dismissAlertFor(TopicView v) {
        v.dismissAlert();
    }

    /**
     * A null id adds the placeholder tab, the same as in addTabAt.
     */
    static final void addTabFor(TopicView v, String topicId) {
        v.addTab(topicId);
    }

    static final void addTabAtFor(TopicView v, String topicId, int i) {
        v.addTabAt(topicId, i);
    }

    static final void removeTabFor(TopicView v, String topicId) {
        v.removeTab(topicId);
    }

    static final void loadBulletinFor(TopicView v) {
        v.loadBulletin();
    }

    /**
     * Clears the new-message mark of every tab.
     */
    final void resetBlinking() {
        // Goes by tab index and clears every tab's alert mark, including the placeholder's.
        for (int i = 0; i < tabbedPane.getTabCount(); i++) {
            tabbedPane.setAlertAt(i, false);
        }
    }
}
