/*
 * Shows the per-user settings dialog. The user's properties are loaded once, spread into the
 * built-in panels and any bean preference panels, and on Apply or OK validated and written back
 * into the same Properties object before being stored. Tabs are added under the same feature
 * switches that later assign their titles, and a static flag tracks whether a dialog is open. For
 * the current user, saving also refreshes the live settings, the sound switch and the server
 * config.
 */
package unnamed;

import com.meltatra.im.client.iIM;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMUser;
import com.meltatra.im.util.PlatformUtil;
import com.meltatra.im.util.SafeResourceBundle;
import com.meltatra.im.util.StringUtility;
import com.sun.im.desktop.MessengerBeanFactory;
import com.sun.im.desktop.MessengerPreferencesPanel;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

public class Settings extends BaseDialog
    implements
    ActionListener {
  static SafeResourceBundle strings = new SafeResourceBundle(
      "com.meltatra.im.client.swing.config.config");
  private Vector panelList = new Vector(5);
  private WindowCloseHandler closeHandler = new WindowCloseHandler(this);
  private static final String emptyListMessage = strings.getString(
      "The_user_list_is_empty");
  /**
   * Set when the UI is built and cleared in closeSettings; it is shared by all instances, so it
   * reflects the last dialog opened or closed.
   */
  private static boolean open = false;

  public static final int SECTION_GENERAL = 0;
  public static final int SECTION_CHAT = 1;
  public static final int SECTION_ALERTS = 2;


  private AlertSettingsPanel chatSettings = new AlertSettingsPanel();

  private CommunicatorSettingsPanel generalSettings = new CommunicatorSettingsPanel();

  private ChatSettingsPanel topicSettings = new ChatSettingsPanel();
  private TopicSettingsPanel soundSettings = new TopicSettingsPanel();
  private NotificationSoundPanel alertSettings = new NotificationSoundPanel();
  private AccessSettingsPanel accessSettings;
  private AboutPanel aboutPanel = new AboutPanel();

  private LinkedList beanPanels = new LinkedList();

  private iIMUser user = null;
  /**
   * Loaded from the first configured server in the constructor; every save writes into this same
   * object.
   */
  private Properties settingsProps = null;

  private javax.swing.JTabbedPane tabs
      = new javax.swing.JTabbedPane();

  private ButtonBar buttonPanel;



  public Settings() {
    this(ClientPolicy.getCurrentUser());
  }


  public Settings(iIMUser user) {
    ImManager.debugLog("DEBUG: Settings.<init>: Opening settings for user: " +
        ((iIMPrincipal) user).getDisplayName());
    this.user = user;

    // If loading yields null, loadSettings later shows the load error and skips filling the
    // panels.
    settingsProps = SettingsStore.loadUserProperties(this.user,
        ServerGroupManager.getServerNames()[0]);

    buildUi();
  }


  private final void buildUi() {
    accessSettings = new AccessSettingsPanel(this);
    buttonPanel = new ButtonBar(this, ButtonBar.OK | ButtonBar.CANCEL | ButtonBar.APPLY | ButtonBar.HELP);
    if (PlatformUtil.isUnix()) {
      setSize(400, 450);
    }
    else {
      setSize(360, 395);
    }
    setLocation(100, 50);
    String title = StringUtility.substitute(strings.getString("Settings_title_"),
        "__MACRO__", ((iIMPrincipal) user).getDisplayName());
    setTitle(title);
    getAccessibleContext().setAccessibleDescription(title);
    setIconImage(IconLoader.getFrameIcon(this).getImage());
    getContentPane().setLayout(new BorderLayout(0, 0));
    WindowRegistry.register(this);
    open = true;
    setVisible(false);


    // An empty tooltip string is turned into null so the tabs show no tooltip.
    tabs.setToolTipText(strings.getString("tabs_toolTipText").length() != 0
        ? strings.getString("tabs_toolTipText") : null);
    getContentPane().add("Center", tabs);
    getContentPane().add("South", buttonPanel);

    buttonPanel.setDefaultButton(ButtonBar.OK);



    tabs.add(generalSettings);

    if (ImManager.ALLOW_CHAT) {
      tabs.add(topicSettings);
    }

    if (ImManager.ALLOW_NEWS_ACCESS) {
      tabs.add(soundSettings);
    }

    if (ImManager.alertsEnabled) {
      tabs.add(chatSettings);
    }

    tabs.add(alertSettings);

    if (ImManager.accessEnabled) {
      tabs.add(accessSettings);
    }


    tabs.setSelectedIndex(0);
    tabs.setSelectedComponent(generalSettings);
    // Titles are set by position, so each condition here must match its counterpart in the add
    // block above, in the same order. For example, with chat off and topics on, the
    // TopicSettingsPanel sits at index 1 and gets the Topics title.
    int numbTabs = 0;

    tabs.setTitleAt(numbTabs++, strings.getString("General"));

    if (ImManager.ALLOW_CHAT) {
      tabs.setTitleAt(numbTabs++, strings.getString("Chat"));
    }

    if (ImManager.ALLOW_NEWS_ACCESS) {
      tabs.setTitleAt(numbTabs++, strings.getString("Topics"));
    }

    if (ImManager.alertsEnabled) {
      tabs.setTitleAt(numbTabs++, strings.getString("Alerts"));
    }

    tabs.setTitleAt(numbTabs++, strings.getString("Sound"));

    if (ImManager.accessEnabled) {
      tabs.setTitleAt(numbTabs++, strings.getString("Access"));
    }

    // Each factory with a preferences panel gets a tab after the built-in ones, titled by the
    // panel itself, and the panel is remembered for load and save.
    for (Object f0 : MessengerBeanRegistry.getAllFactories()) {
      MessengerBeanFactory factory = (MessengerBeanFactory) f0;
      MessengerPreferencesPanel panel = factory.getPreferencesPanel();
      if (panel != null) {
        beanPanels.add(panel);
        tabs.add(panel);
        tabs.setTitleAt(numbTabs++, panel.getTitle());
      }
    }

    tabs.add(aboutPanel);
    // About is always last and takes the index numbTabs has reached, without incrementing it.
    tabs.setTitleAt(numbTabs, strings.getString("About"));


    addWindowListener(closeHandler);

    loadSettings(settingsProps);

  }


  public final static void showLoadError() {

    JOptionPane.showMessageDialog(null,
        strings.getString("User_settings_could_not_be_loaded"));
  }


  public final void loadSettings(Properties props) {
    ImManager.debugLog("DEBUG SETTINGS: Settings.loadSettings()");
    // Null properties show the load error and leave every panel untouched.
    if (props == null) {
      showLoadError();
      return;
    }

    soundSettings.loadSettings(props);
    generalSettings.loadProperties(props);
    topicSettings.loadSettings(props);
    chatSettings.loadSettings(props);
    alertSettings.loadSettings(props);
    accessSettings.fillUserAclList(user);

    for (Object f0 : beanPanels) {
      MessengerPreferencesPanel pr = (MessengerPreferencesPanel) f0;
      // A failing bean is logged and skipped so the remaining beans still load.
      try {
        pr.loadPreferences(settingsProps);
      }
      catch (Exception e) {
        System.err.println(
            "Settings.loadSettings(): An error has occured while trying " +
            "to load preferences for a bean: " + e);
      }
    }

  }


  /**
   * Returns the validation code from the alert panel, and any non-zero value aborts before
   * anything is written. Otherwise every panel writes into settingsProps, the ACL is updated and
   * saved, and the properties are stored.
   */
  private final int saveSettings() {
    int ret = 0;
    ImManager.debugLog("DEBUG: Settings.save()");

    if ( (ret = chatSettings.validateInput()) != 0) {
      return ret;
    }

    settingsProps.put("FIRST_TIME_IN", "false");

    soundSettings.saveSettings(settingsProps);
    generalSettings.saveProperties(settingsProps);
    topicSettings.saveSettings(settingsProps);
    chatSettings.saveSettings(settingsProps, true);
    alertSettings.saveSettings(settingsProps);
    for (Object f0 : beanPanels) {
      MessengerPreferencesPanel pr = (MessengerPreferencesPanel) f0;
      try {
        pr.savePreferences(settingsProps);
      }
      catch (Exception e) {
        System.err.println("Settings.save(): Exception while saving properties " +
                           "for bean");
      }
    }
    accessSettings.updateAcl();
    accessSettings.saveUserAclList(user);

    SettingsStore.saveSettings(user, settingsProps, true);

    if (ClientPolicy.isCurrentUser(user)) {
      // The contact groups as stored (cust* keys) stay out of the live settings, as BuddyGroups took
      // them out at login and exports its own when saving; else a deleted group would come back.
      Properties live = (Properties) settingsProps.clone();
      // For example, a stored key cust3 that the live settings lack is dropped from the copy,
      // while cust keys already present in the live settings are kept.
      for (Object key : settingsProps.keySet()) {
        if (((String) key).startsWith("cust") && !ClientPolicy.getUserSettings().containsKey(key)) {
          live.remove(key);
        }
      }
      ClientPolicy.setUserSettings(live);

      // Only for the current user do the sound switch and the server config take the new values at
      // once.
      SoundManager.soundEnabled = alertSettings.isSoundEnabled();
      iIM.applyServerConfig();
    }

    return ret;
  }

  /**
   * Tears down in order: first the close handler and panel listeners, then the registry entry and
   * the open flag, then the window itself.
   */
  public final void closeSettings() {
    ImManager.debugLog("DEBUG: Settings.close()");

    removeCloseHandler();

    soundSettings.removeListeners();
    accessSettings.removeListeners();

    WindowRegistry.unregister(this);

    open = false;

    setVisible(false);

    dispose();

    iIM.runGarbageCollection();
  }


  private final void removeCloseHandler() {
    removeWindowListener(closeHandler);
  }


  public final void actionPerformed(ActionEvent event) {
    // Apply keeps the dialog open whatever saveSettings returns, while OK closes it only on a zero
    // result; the wait cursor spans the whole action.
    setCursor(new Cursor(Cursor.WAIT_CURSOR));

    String action = event.getActionCommand();

    if (action == "apply") {
      saveSettings();
    }
    else if (action == "ok") {
      if (saveSettings() == 0) {
        closeSettings();
      }
    }
    else if (action == "cancel") {
      closeSettings();
    }
    else if (action == "help") {
      HelpLauncher.showHelp("usersettings");
    }

    setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
  }




  public final static boolean isOpen() {
    return open;
  }

}
