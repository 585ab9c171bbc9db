/*
 * Chat window that hosts a RoomViewContainer under a menu bar whose items either drive the
 * container's selected room or run text editing actions. The constructor creates the container,
 * builds layout and menus, and reads user settings to decide whether hiding the frame also
 * disposes it. Menu events reach actionPerformed, which matches the event source against the item
 * fields and calls into the container; a window close asks the container to close all rooms before
 * hiding. Callers enable or check items through the public setters, and same-package classes reach
 * private menus through static accessors.
 */
package unnamed;

import com.meltatra.im.client.iIM;
import com.meltatra.im.util.PlatformUtil;
import com.meltatra.im.util.SafeResourceBundle;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.StyledEditorKit;

public class RoomFrame extends BaseFrame {
  /**
   * Every label and mnemonic in this frame is read from this shared bundle; keys ending in _M hold
   * the mnemonic text.
   */
  static SafeResourceBundle chatBundle = ChatManager.chatBundle;
  /**
   * When true, hideRoom also unregisters and disposes the frame instead of only hiding it; it is
   * decided once, in the constructor.
   */
  boolean closeOnExit = false;
  private RoomViewContainer roomView;
  
  /**
   * Guards addNotify so the insets and menu height are added to the frame size once, even if the
   * peer is created again.
   */
  boolean menuSized = false;
  
  private JMenu chatMenu;
  private JMenuItem sendItem;
  private JMenuItem inviteItem;
  private JMenuItem saveItem;
  private JMenuItem printItem;
  private JMenuItem exitSessionItem;
  private JMenuItem exitItem;
  
  private JMenu editMenu;
  private JMenuItem cutItem;
  private JMenuItem copyItem;
  private JMenuItem pasteItem;
  
  private JMenu formatMenu;
  private JCheckBoxMenuItem boldItem;
  private JCheckBoxMenuItem underlineItem;
  private JCheckBoxMenuItem italicItem;
  private JMenu fontSizeMenu;
  private JMenu fontColorMenu;
  /**
   * Reused as a scratch reference while building both the size and color radio items; once
   * buildMenus returns it holds the last color item built.
   */
  private JRadioButtonMenuItem fontSizeItem;
  
  private JMenu viewMenu;
  private JCheckBoxMenuItem toolBarItem;
  private JCheckBoxMenuItem timeStampItem;
  private JMenuItem clearScreenItem;
  
  private JMenu toolsMenu;
  private JMenuItem sideChatItem;
  private JMenuItem alertItem;
  private JMenuItem addContactItem;
  private JMenuItem settingsItem;
  private JMenuItem viewSourceItem;
  private JMenuItem attachFileItem;
  
  private JMenu helpMenu;
  private JMenuItem helpTopicsItem;
  
  private JMenuBar menuBar;

  /**
   * Mirrors the value last passed to setChatEnabled.
   */
  private boolean chatEnabled = true;

  public RoomFrame() {
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    // The container must exist before buildLayout, which adds it to the content pane.
    this.roomView = new RoomViewContainer(this);

    buildLayout();

    // Without chat tabs the frame is disposed when it is hidden.
    if (!ConfigStore.isChatTab(ClientPolicy.getUserSettings())) {
      closeOnExit = true;
    }
  }

    private final void buildLayout() {
    // Goes through the base class override, which limits the size to the screen; addNotify later
    // grows this size by the insets and menu bar height.
    setSize(600, 315);

    // Calls this class's setVisible with false, so the saved-position lookup is skipped and the
    // base class does not register the window.
    setVisible(false);
    buildMenus();

    getContentPane().setLayout(new BorderLayout(0, 0));
    getContentPane().add("Center", this.roomView);
    addWindowListener(this);

  }

  private final void buildMenus() {
    //Chat Menu
    this.chatMenu = new JMenu(chatBundle.getString("Chat"));
    // The first character of the localized _M string becomes the mnemonic; the same pattern
    // repeats for every menu and item below.
    this.chatMenu.setMnemonic(chatBundle.getString("Chat_M").charAt(0));

    // actionPerformed tells items apart by comparing the event source with these fields, so each
    // item built here must be stored in its own field.
    this.sendItem = CheckBoxFactory.createMenuItem(this, chatBundle, "Send",
                                   "Send_M", "Send_A");
    
    this.saveItem = CheckBoxFactory.createMenuItem(this, chatBundle, "Save",
                                    "Save_M", null);

    this.printItem = CheckBoxFactory.createMenuItem(this, chatBundle, "Print",
                                     "Print_M", null);

    this.exitSessionItem = CheckBoxFactory.createMenuItem(this, chatBundle, "Exit_Chat_Session",
                                           "Exit_Chat_Session_M", null);

    this.exitItem = CheckBoxFactory.createMenuItem(this, chatBundle, "Exit",
                                    "Exit_M", "Exit_A");

    this.chatMenu.add(this.sendItem);
    // The invite item exists only when the flag allows it; otherwise the field stays null and can
    // never equal an event source.
    if(ImManager.ALLOW_INVITE_OTHERS) {
      this.inviteItem = CheckBoxFactory.createMenuItem(this, chatBundle, "Invite_Others",
                                      "Invite_Others_M", "Invite_Others_A");
      this.chatMenu.add(this.inviteItem);
    }
    this.chatMenu.addSeparator();
    this.chatMenu.add(this.saveItem);
    this.chatMenu.add(this.printItem);
    this.chatMenu.addSeparator();
    this.chatMenu.add(this.exitSessionItem);
    this.chatMenu.add(this.exitItem);

    //Edit Menu
    this.editMenu = new JMenu(chatBundle.getString("Edit"));
    this.editMenu.setMnemonic(chatBundle.getString("Edit_M").charAt(0));

    // JMenu.add(Action) returns the item it created; the DefaultEditorKit actions work on the
    // focused text component, so no branch in actionPerformed handles them.
    this.cutItem = this.editMenu.add(new DefaultEditorKit.CutAction());
    this.cutItem.setText(chatBundle.getString("Cut"));
    this.cutItem.setMnemonic(chatBundle.getString("Cut_M").charAt(0));
    // Accelerators Ctrl+X, Ctrl+C and Ctrl+V are fixed here rather than read from the bundle.
    this.cutItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_MASK));

    this.copyItem = this.editMenu.add(new DefaultEditorKit.CopyAction());
    this.copyItem.setText(chatBundle.getString("Copy"));
    this.copyItem.setMnemonic(chatBundle.getString("Copy_M").charAt(0));
    this.copyItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK));

    this.pasteItem = this.editMenu.add(new DefaultEditorKit.PasteAction());
    this.pasteItem.setText(chatBundle.getString("Paste"));
    this.pasteItem.setMnemonic(chatBundle.getString("Paste_M").charAt(0));
    this.pasteItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK));

    //Format Menu
    this.formatMenu = new JMenu(chatBundle.getString("Format"));
    this.formatMenu.setMnemonic(chatBundle.getString("Format_M").charAt(0));

    // The StyledEditorKit actions apply the style to the focused styled editor; the check mark
    // itself toggles on each click without reading the text's actual style.
    this.boldItem = new JCheckBoxMenuItem(new StyledEditorKit.BoldAction());
    this.boldItem.setText(chatBundle.getString("Bold"));
    this.boldItem.setMnemonic(chatBundle.getString("Bold_M").charAt(0));
    this.formatMenu.add(boldItem);

    this.underlineItem = new JCheckBoxMenuItem(new StyledEditorKit.UnderlineAction());
    this.underlineItem.setText(chatBundle.getString("Underline"));
    this.underlineItem.setMnemonic(chatBundle.getString("Underline_M").charAt(0));
    this.formatMenu.add(underlineItem);

    this.italicItem = new JCheckBoxMenuItem(new StyledEditorKit.ItalicAction());
    this.italicItem.setText(chatBundle.getString("Italic"));
    this.italicItem.setMnemonic(chatBundle.getString("Italic_M").charAt(0));
    this.formatMenu.add(italicItem);

    this.fontSizeMenu = new JMenu(chatBundle.getString("Font_Size"));
    this.fontSizeMenu.setMnemonic(chatBundle.getString("Font_Size_M").charAt(0));
    this.formatMenu.add(fontSizeMenu);

    // The group keeps the size items mutually exclusive; sizes 10, 12, 14, 18, 24 and 36 each get
    // their own named FontSizeAction.
    ButtonGroup fontSizeGroup = new ButtonGroup();

    this.fontSizeItem = new JRadioButtonMenuItem(new StyledEditorKit.FontSizeAction("font-size-10", 10));
    this.fontSizeItem.setText("10");
    fontSizeGroup.add(this.fontSizeItem);
    this.fontSizeMenu.add(this.fontSizeItem);

    this.fontSizeItem = new JRadioButtonMenuItem(new StyledEditorKit.FontSizeAction("font-size-12", 12));
    this.fontSizeItem.setText("12");
    fontSizeGroup.add(this.fontSizeItem);
    this.fontSizeMenu.add(this.fontSizeItem);

    this.fontSizeItem = new JRadioButtonMenuItem(new StyledEditorKit.FontSizeAction("font-size-14", 14));
    this.fontSizeItem.setText("14");
    fontSizeGroup.add(this.fontSizeItem);
    this.fontSizeMenu.add(this.fontSizeItem);

    this.fontSizeItem = new JRadioButtonMenuItem(new StyledEditorKit.FontSizeAction("font-size-18", 18));
    this.fontSizeItem.setText("18");
    fontSizeGroup.add(this.fontSizeItem);
    this.fontSizeMenu.add(this.fontSizeItem);

    this.fontSizeItem = new JRadioButtonMenuItem(new StyledEditorKit.FontSizeAction("font-size-24", 24));
    this.fontSizeItem.setText("24");
    fontSizeGroup.add(this.fontSizeItem);
    this.fontSizeMenu.add(this.fontSizeItem);

    this.fontSizeItem = new JRadioButtonMenuItem(new StyledEditorKit.FontSizeAction("font-size-36", 36));
    this.fontSizeItem.setText("36");
    fontSizeGroup.add(this.fontSizeItem);
    this.fontSizeMenu.add(this.fontSizeItem);

    //The Color submenu

    this.fontColorMenu = new JMenu(chatBundle.getString("Font_Color"));
    this.fontColorMenu.setMnemonic(chatBundle.getString("Font_Color_M").charAt(0));
    this.formatMenu.add(fontColorMenu);

    // One radio item per ColorTable entry; the entry supplies both the color for the action and
    // the item's icon, and the text is left empty.
    ButtonGroup fontColorGroup = new ButtonGroup();
    for(int i=0; i < ColorTable.colors.length; i++) {
      // The action name is the hex RGB without its alpha byte: an opaque red has getRGB()
      // 0xFFFF0000, toHexString gives "ffff0000", substring(2) leaves "ff0000", so the name is
      // "foreground-color-ff0000".
      this.fontSizeItem = new JRadioButtonMenuItem(new StyledEditorKit.ForegroundAction("foreground-color-"+Integer.toHexString(ColorTable.colors[i].getColor().getRGB()).substring(2),ColorTable.colors[i].getColor()));
      this.fontSizeItem.setText("");
      this.fontSizeItem.setIcon(ColorTable.colors[i]);
      fontColorGroup.add(this.fontSizeItem);
      this.fontColorMenu.add(this.fontSizeItem);
    }
    this.formatMenu.addMenuListener(new TextStyleMenuListener(this));

    //View Menu
    this.viewMenu = new JMenu(chatBundle.getString("View"));
    this.viewMenu.setMnemonic(chatBundle.getString("View_M").charAt(0));

    this.toolBarItem = CheckBoxFactory.createCheckBoxMenuItem(this, chatBundle, "Tool_Bar",
                                       "Tool_Bar_M", null);

    this.timeStampItem = CheckBoxFactory.createCheckBoxMenuItem(this, chatBundle, "Show_Time_Stamp",
                                         "Show_Time_Stamp_M",
                                         null);

    this.clearScreenItem = CheckBoxFactory.createMenuItem(this, chatBundle, "Clear_Screen",
                                           "Clear_Screen_M",
                                           null);

    // Both view toggles start checked; the public setters below only move these check marks
    // afterwards.
    this.toolBarItem.setSelected(true);
    this.timeStampItem.setSelected(true);

    this.viewMenu.add(this.toolBarItem);
    this.viewMenu.add(this.timeStampItem);
    this.viewMenu.addSeparator();
    this.viewMenu.add(this.clearScreenItem);

    //Tools Menu
    this.toolsMenu = new JMenu(chatBundle.getString("Tools"));
    this.toolsMenu.setMnemonic(chatBundle.getString("Tools_M").charAt(0));


    // Each optional tools item is created only when its flag is set and starts disabled until
    // setExtrasEnabled turns it on.
    if(ImManager.sideChatEnabled) {
      this.sideChatItem = CheckBoxFactory.createMenuItem(this, chatBundle, "Side_Chat",
                                       "Side_Chat_M", null);
      this.sideChatItem.setEnabled(false);
      this.toolsMenu.add(this.sideChatItem);
    }

    if(ImManager.ALLOW_SEND_ALERTS) {
      this.alertItem = CheckBoxFactory.createMenuItem(this, chatBundle, "Alert",
                                           "Alert_M", "Alert_A");
      this.alertItem.setEnabled(false);
      this.toolsMenu.add(this.alertItem);
    }

    // Attach and view-source items are always created, so setAttachEnabled never meets a null
    // field, but attach is added to the menu only when file transfer is allowed.
    this.attachFileItem = CheckBoxFactory.createMenuItem(this, chatBundle, "Attach_File",
                                     "Attach_File_M", null);

    this.viewSourceItem = CheckBoxFactory.createMenuItem(this, chatBundle, "View_Source",
                                     "View_Source_M", null);

    if(ImManager.ALLOW_CONTACT_MANAGEMENT) {
      this.addContactItem = CheckBoxFactory.createMenuItem(this, chatBundle, "Add_to_Contact_List",
                                       "Add_to_Contact_List_M", null);
      this.addContactItem.setEnabled(false);
      this.toolsMenu.addSeparator();
      this.toolsMenu.add(this.addContactItem);
    }

    if(ImManager.ALLOW_FILE_TRANSFER) {
      this.toolsMenu.addSeparator();
      this.toolsMenu.add(this.attachFileItem);
    }

    this.toolsMenu.addSeparator();
    this.toolsMenu.add(this.viewSourceItem);

    if(ImManager.ALLOW_SETTINGS_CHANGES) {
      this.settingsItem = CheckBoxFactory.createMenuItem(this, chatBundle, "Settings",
                                      "Settings_M", "Settings_A");
      this.toolsMenu.addSeparator();
      this.toolsMenu.add(this.settingsItem);
    }

    //Help Menu
    this.helpMenu = new JMenu(chatBundle.getString("Help"));
    this.helpMenu.setMnemonic(chatBundle.getString("Help_M").charAt(0));

    this.helpTopicsItem = CheckBoxFactory.createMenuItem(this, chatBundle, "Help_Topics",
                                             "Help_Topics_M",
                                             "Help_Topics_A");

    this.helpMenu.add(this.helpTopicsItem);

    //MenuBar
    this.menuBar = new JMenuBar();
    this.menuBar.add(this.chatMenu);
    this.menuBar.add(this.editMenu);
    this.menuBar.add(this.formatMenu);
    this.menuBar.add(this.viewMenu);
    this.menuBar.add(this.toolsMenu);
    this.menuBar.add(this.helpMenu);

    setJMenuBar(this.menuBar);
  }

  /**
   * setSelected fires no action event, so this only moves the check mark and the toggle branch in
   * actionPerformed does not run.
   */
  public final void setToolBarVisible(boolean flag) {
    this.toolBarItem.setSelected(flag);
  }

  /**
   * Like setToolBarVisible, this changes only the check mark.
   */
  public final void setTimeStampVisible(boolean flag) {
    this.timeStampItem.setSelected(flag);
  }

  public final void setSendEnabled(boolean flag) {
    this.sendItem.setEnabled(flag);
  }

  /**
   * Checks the same flags that decided whether each item was created, so items left null are
   * skipped.
   */
  public final void setExtrasEnabled(boolean flag) {
    if(ImManager.sideChatEnabled)
      this.sideChatItem.setEnabled(flag);
    if(ImManager.ALLOW_SEND_ALERTS)
      this.alertItem.setEnabled(flag);
    if(ImManager.ALLOW_CONTACT_MANAGEMENT)
      this.addContactItem.setEnabled(flag);
  }

  /**
   * The location is saved before hiding so setVisible can restore it when the frame is shown
   * again; with closeOnExit the frame then leaves ChatManager and is disposed, and the base
   * dispose unregisters it from the window registry.
   */
  public final void hideRoom() {
    ConfigStore.setChatPos(ClientPolicy.getUserSettings(), getLocation());
    setVisible(false);

    if (this.closeOnExit) {
      // Removing the listener first stops further window events from reaching this frame while it
      // is being torn down.
      removeWindowListener(this);
      ChatManager.removeFrame(this);
      dispose();
    }
  }

  /**
   *  @return       RoomViewContainer associated with this window.
   */
  public final RoomViewContainer getRoomView() {
    return roomView;
  }

  /**
   * On the change from hidden to shown the saved chat position is applied first; the base
   * setLocation keeps it on screen, and the base setVisible then registers the window because it
   * is still not visible.
   */
  public final void setVisible(boolean b) {
    if (b && !isVisible()) {
      setLocation(ConfigStore.getChatPos(ClientPolicy.
                                         getUserSettings(), 0));
    }

    super.setVisible(b);
  }

  /**
   * Once the peer exists the insets are known, so the size from buildLayout is treated as content
   * size: 600x315 with insets 4, 4, 30, 4 and a 20-pixel menu bar asks for 608x369, which the base
   * setSize may still limit to the screen.
   */
  public final void addNotify() {
    super.addNotify();

    if (!this.menuSized) {
      // On Mac the flag is never set, so this check repeats on each addNotify but never resizes.
      if(!PlatformUtil.isMac()){
      this.menuSized = true;
      Dimension frameSize = getSize();
      Insets insets = getInsets();
      JComponent menuBar = getRootPane().getJMenuBar();

      int menuHeight = 0;
      // A frame without a menu bar adds no menu height.
      if (menuBar != null) {
        menuHeight = menuBar.getPreferredSize().height;
      }

      setSize(insets.left + insets.right + frameSize.width,
              insets.top + insets.bottom + frameSize.height + menuHeight);
      }
    }
  }

  /**
   * Replaces the base handler, so activation here clears the selected room's flag in the container
   * instead of setting the inherited active field.
   */
  public final void windowActivated(WindowEvent e) {
    ImManager.debugLog("DEBUG: RoomFrame.windowActivated()");
    this.roomView.setSelectedRoomFlag(false);
  }

  public final void windowClosed(WindowEvent e) {
    ;
  }

  /**
   * The window stays open when closeAll returns false; only a true result hides it, and hideRoom
   * may then dispose it.
   */
  public final void windowClosing(WindowEvent e) {
    if (this.roomView.closeAll(true)) {
      hideRoom();
    }
  }

  public final void windowDeactivated(WindowEvent e) {
    ;
  }

  public final void windowDeiconified(WindowEvent e) {
    ;
  }

  public final void windowIconified(WindowEvent e) {
    ;
  }

  public final void windowOpened(WindowEvent e) {
    ;
  }

  /**
   * Matches by object identity against the item fields; optional items that were never created are
   * null and cannot match a real event source.
   */
  public final void actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    if (source == this.sendItem) {
      this.roomView.clearSelectedRoom();
    } else if(source == this.inviteItem ) {
      this.roomView.resetSelectedRoom();
    } else if (source == this.saveItem) {
      this.roomView.copySelectedRoom();
    } else if (source == this.printItem) {
      this.roomView.pasteIntoSelectedRoom();
    } else if (source == this.sideChatItem) {
      this.roomView.focusSelectedRoom();
    } else if (source == this.alertItem) {
      this.roomView.closeSelectedRoomInput();
    } else if (source == this.addContactItem) {
      this.roomView.scrollSelectedRoom();
    } else if (source == this.settingsItem) {
      // This branch adds the current user through the client class and does not touch the room
      // container.
      iIM.addUser(ClientPolicy.getCurrentUser());
    } else if (source == this.exitSessionItem) {
      this.roomView.removeSelectedTab();
    } else if (source == this.exitItem) {
      ImManager.debugLog("DEBUG RoomFrame :exitItem action calling  _roomViewContainer.close()");
      // The result of closeAll is not used here, so this branch does not hide the frame.
      this.roomView.closeAll(true);
    } else if (source == this.toolBarItem) {
      ImManager.debugLog("Toolbar Visible: " +
                       this.roomView.isSelectedRoomTyping());
      // The item is first synced from isSelectedRoomTyping, then inverted: if that returns false,
      // wrap is set true and the item ends checked; if it returns true, wrap is set false and the
      // item ends unchecked.
      this.toolBarItem.setSelected(this.roomView.
                                   isSelectedRoomTyping());
      if (!this.toolBarItem.isSelected()) {
        this.roomView.setSelectedRoomWrap(true);
        this.toolBarItem.setSelected(true);
      } else {
        this.roomView.setSelectedRoomWrap(false);
        this.toolBarItem.setSelected(false);
      }
    } else if (source == this.timeStampItem) {
      // Same sync-then-invert steps: a false isSelectedRoomConnected makes the room editable and
      // checks the item, while true does the opposite.
      this.timeStampItem.setSelected(this.roomView.
                                     isSelectedRoomConnected());
      if (!this.timeStampItem.isSelected()) {
        this.roomView.setSelectedRoomEditable(true);
        this.timeStampItem.setSelected(true);
      } else {
        this.roomView.setSelectedRoomEditable(false);
        this.timeStampItem.setSelected(false);
      }
    } else if (source == this.clearScreenItem) {
      this.roomView.clearSelectedRoomLog();
    } else if (source == this.attachFileItem) {
      this.roomView.findInSelectedRoom();
    } else if (source == this.viewSourceItem) {
      this.roomView.selectAllInSelectedRoom(); 
    } else if (source == this.helpTopicsItem) {
      HelpLauncher.showHelp("chat");
    }
  }
/**
 *  Whether the cut and paste menu items are enabled.
 */
  public final boolean isChatEnabled() {
    return chatEnabled;
  }

/**
 *  Enables or disables the cut and paste menu items.
 *
 *  @param bool 
 */
  public final void setChatEnabled(boolean bool){
    // Copy is left as it is, so text can still be copied whatever value is passed here.
    chatEnabled = bool ;
    this.cutItem.setEnabled(bool);
    this.pasteItem.setEnabled(bool);
    this.menuBar.revalidate();
  }

  /**
   *  Sets whether attachment menu item is enabled.
   */
  public final void setAttachEnabled(boolean b) {
    this.attachFileItem.setEnabled(b);
  }
  /**
   * These static accessors give same-package classes the private room view and format menus of a
   * given frame; each one dereferences its argument, so a null frame throws.
   */
  static final RoomViewContainer getRoomView(RoomFrame r) {
    return r.roomView;
  }

  static final JCheckBoxMenuItem getBoldItem(RoomFrame r) {
    return r.boldItem;
  }

  static final JCheckBoxMenuItem getUnderlineItem(RoomFrame r) {
    return r.underlineItem;
  }

  static final JCheckBoxMenuItem getItalicItem(RoomFrame r) {
    return r.italicItem;
  }

  static final JMenu getFontColorMenu(RoomFrame r) {
    return r.fontColorMenu;
  }

  static final JMenu getFontSizeMenu(RoomFrame r) {
    return r.fontSizeMenu;
  }
}
