/*
 * Keeps a tabbed set of chat room views inside a RoomFrame. It routes incoming messages, user
 * lists and title changes to the room whose id matches, and forwards menu commands to whichever
 * tab is selected. Rooms enter through addRoom or addNewRoom and leave through removeTab;
 * removeSelectedTab, closeAll and a close topic all use it, so the two lists and the tabs shrink
 * together. Each selection change runs stateChanged, which refreshes titles, toolbar and default
 * button from the selected room. Incoming file attachments are shown one dialog at a time, with
 * later ones queued in pendingMessages and drained after each dialog.
 */
package unnamed;

import com.meltatra.im.client.iIM;
import com.meltatra.im.net.Connection;
import com.meltatra.im.net.Destination;
import com.meltatra.im.net.Message;
import com.meltatra.im.net.Room;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMUser;
import com.meltatra.im.util.FileUtility;
import com.meltatra.im.util.SafeResourceBundle;
import com.meltatra.im.util.StringUtility;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Hosts one RoomView per tab. roomPanels, roomIds and the tab order are kept index-aligned, so
 * index i in any of them names the same room.
 */
public class RoomViewContainer extends JPanel implements TopicListener, ChangeListener, ActionListener {
  static SafeResourceBundle strings = ChatManager.chatBundle;

  private Vector roomPanels = new Vector(5);
  /**
   * Destination UIDs taken from each room's Connection rather than from the Room, so every
   * id-based lookup here compares against that UID.
   */
  private Vector roomIds = new Vector(5);

  private JFrame frame = null;

  private RoomFrame mainWindow = null;

  private final int buttonCount = 3;

  /**
   * Attachment messages that arrived while handlingAttachment was set; processPendingAttachment
   * takes them oldest first.
   */
  public Vector pendingMessages = new Vector(2);

  /**
   * Set only for the span of one handleIncomingFile call started from handleAttachment, including
   * the queued messages that call drains.
   */
  public boolean handlingAttachment = false;

  TopicTabbedPane tabs;

  ButtonBar buttonPanel;


  public RoomViewContainer(JFrame f) {
    this.frame = f;
    // The constructor requires the frame to be a RoomFrame, or this cast throws
    // ClassCastException.
    mainWindow = (RoomFrame)frame;

    initComponents();
  }

  private final void initComponents() {
    tabs = new TopicTabbedPane();
    tabs.getAccessibleContext().setAccessibleDescription(strings.getString("Tabs_labelled_With_Room_Names"));
    buttonPanel = new ButtonBar(this, buttonCount);

    buttonPanel.setDefaultButton(ButtonBar.OK);

    setLayout(new BorderLayout(0, 0));
    setSize(405, 305);

    add("Center", tabs);
    add("South", buttonPanel);

    tabs.addChangeListener(this);

    WindowUtil.installDefaults(this);
  }

  public final RoomFrame getMainWindow() {
    return mainWindow;
  }

  /**
   * Finds the room by destination UID and adds the principals to it; an unknown id is ignored. The
   * tab and frame titles are then rebuilt from the new recipients label, which refreshTabTitle
   * skips while this container is hidden.
   */
  public final void updateUsers(iIMPrincipal[] principals, String roomId) {
    int roomIndex = roomIds.indexOf(roomId);

    if (roomIndex < 0)
      return;

    ((RoomView)(roomPanels.elementAt(roomIndex))).addRecipients(principals);

    refreshTabTitle(roomIndex);
  }


  /**
   * Hands a message to the room with this destination UID, silently dropping it when no open tab
   * has that id.
   */
  public final void deliverMessage(String roomId, Message m) {
    int roomIndex = roomIds.indexOf(roomId);

    if (roomIndex < 0)
      return;

    ((RoomView)(roomPanels.elementAt(roomIndex))).handleRoomMessage(m);
  }

  /**
   * Keeps the frame title and the accessible descriptions of both the frame and this container
   * equal.
   */
  private final void setFrameTitle(String title) {
    frame.setTitle(title);
    frame.getAccessibleContext().setAccessibleDescription(title);
    getAccessibleContext().setAccessibleDescription(title);
  }

  /**
   * Builds a connection for the room through the shared connection factory and opens it in a new
   * tab.
   */
  public final void addRoom(Room room, boolean accepted) {
    addNewRoom(ImManager.connectionFactory.createConnection(room), room, accepted);
  }

  /**
   * Creates the view, subscribes onTopic to its topics, appends it to both lists and adds its tab,
   * then shows the frame. The new room's label becomes the frame title, whichever tab is selected.
   */
  public final void addNewRoom(Connection c, Room r, boolean accepted) {
    ImManager.debugLog("RoomViewContainer.addNewRoom() called: " + r.getUID());

    RoomView room = new RoomView(frame, this, r, c, accepted);
    room.addViewListener(this);

    String title = room.getRecipientsLabel();

    // The lists are filled before the tab is added, so stateChanged, which indexes roomPanels by
    // the selected tab, finds the room if adding the tab changes the selection.
    roomPanels.addElement(room);

    roomIds.addElement(c.getDestination().getUID());

    tabs.addTab(title, room);

    setFrameTitle(title);

    boolean showUserList = true;
    String prop = ((Destination)r).getProperty("showuserlist");
    ImManager.debugLog("RoomViewContainer.addNewRoom() prop: " + ((Destination)r).getProperty("showuserlist"));
    // Only a value equal to false, ignoring case, hides the user list; a missing property or any
    // other value such as no or 0 keeps it shown.
    if(prop != null && prop.equalsIgnoreCase("false"))
      showUserList = false;
    room.setUserListShown(showUserList, r);

    setVisible(true);
    frame.setVisible(true);

    room.restoreSplitDividers();
  }

  public final Vector getRoomPanels() {
    return roomPanels;
  }

  /**
   * The tab index doubles as the roomPanels index, which relies on the two staying aligned;
   * returns null when no tab is selected.
   */
  public final RoomView getSelectedRoom() {
    if (tabs.getSelectedIndex() > -1)
      return (RoomView)roomPanels.get(tabs.getSelectedIndex());
    else
      return null;
  }

  /**
   * Shows the same system message in each open room, in tab order.
   */
  public final void updateAllRooms(String message) {
    int i;

    for (i = 0; i < roomPanels.size(); i++)
      ((RoomView)(roomPanels.elementAt(i))).showSystemMessage(message);
  }

  public final void selectRoom(String roomId) {
    int roomIndex = roomIds.indexOf(roomId);

    if (roomIndex < 0)
      return;

    tabs.setSelectedIndex(roomIndex);
  }

  /**
   * Reads the component from the tab itself rather than from roomPanels, so the selected tab must
   * hold a RoomView or the cast fails.
   */
  public final void setSelectedRoomFlag(boolean flag) {
    if (tabs.getSelectedIndex() > -1)
      ((RoomView)(tabs.getComponentAt(tabs.getSelectedIndex()))).notifyPresenceChanged(flag);
  }

  /**
   * Returns true when the room is gone afterwards, including when it was never here. Returns false
   * only when the other user is still typing and the user answers No. Removing the same index from
   * roomPanels, roomIds and the tabs keeps the three aligned. Dropping the last room closes the
   * whole container; otherwise the Enter key is rebound to the send button of whichever tab is now
   * selected.
   */
  public final boolean removeTab(RoomView room) {
    int index = roomPanels.indexOf(room);
    ImManager.debugLog("RoomViewContainer.removeTab(): About to remove tab: " + index);
    if (index < 0)
      return true;

    if (room.isOtherUserTyping()) {
      if (JOptionPane.showConfirmDialog(this,
              strings.getString("A_user_may_still_be_typing"),
              strings.getString("User_Still_Typing"),
              JOptionPane.YES_NO_OPTION,
              JOptionPane.INFORMATION_MESSAGE) ==
              JOptionPane.NO_OPTION) {
        ImManager.debugLog("RoomViewContainer: NO_OPTION chosen");
        return false;
      }
    }

    room.detachListeners();

    roomPanels.removeElementAt(index);
    roomIds.removeElementAt(index);

    tabs.removeTabAt(index);

    if (roomPanels.size() < 1)
      closeAll(false);

    if (tabs.getSelectedComponent() instanceof RoomView) {
      RoomView roomPanel = (RoomView)tabs.getSelectedComponent();
      frame.getRootPane().setDefaultButton(roomPanel.getSendButton());
    }

    return true;
  }

  /**
   * Refreshes the title of the selected tab; does nothing when no tab is selected.
   */
  private final void refreshSelectedTitle() {
    int index = tabs.getSelectedIndex();

    if (index < 0)
      return;

    refreshTabTitle(index);
  }

  /**
   * Rebuilds one tab's title and the frame title from the room's recipients label. Nothing happens
   * while this container is hidden or when the index is out of range, so a negative or stale index
   * has no effect.
   */
  private final void refreshTabTitle(int index) {
    if (!isVisible())
      return;

    if (index < 0)
      return;

    RoomView room = null;

    if (index < roomPanels.size())
      room = (RoomView)roomPanels.elementAt(index);

    if (room == null)
      return;

    String title = room.getRecipientsLabel();

    tabs.setTitleAt(index, title);

    setFrameTitle(title);
  }

  /**
   * Appends the moderated suffix to the room's current tab and frame titles. The tab title changes
   * only when the chat-tab setting is on, and the frame title only when this room is the selected
   * tab.
   */
  public final void showModerated(RoomView room) {
    int index = roomPanels.indexOf(room);

    StringBuffer frameTitle = new StringBuffer(frame.getTitle());
    StringBuffer tabTitle = new StringBuffer(tabs.getTitleAt(index));

    frameTitle.append(strings.getString("ChatFrame_Moderated"));
    tabTitle.append(strings.getString("ChatFrame_Moderated"));

    if (ConfigStore.isChatTab(ClientPolicy.getUserSettings()))
      tabs.setTitleAt(index, tabTitle.toString());

    if (index == tabs.getSelectedIndex())
      setFrameTitle(frameTitle.toString());
  }

  /**
   * Uses the room UID itself as the title, under the same two conditions as showModerated.
   */
  public final void updateRoomTitle(Room room, RoomView roomPanel) {
    int index = roomPanels.indexOf(roomPanel);

    String frameTitle = room.getUID();
    String tabTitle = room.getUID();

    if(ConfigStore.isChatTab(ClientPolicy.getUserSettings())) {
      tabs.setTitleAt(index, tabTitle);
    }

    if (index == tabs.getSelectedIndex())
      setFrameTitle(frameTitle);
  }

  /**
   * Closes every room and hides the frame, returning false if the user cancels. Confirmation is
   * asked only when confirm is set and more than one room is open, so a single room closes without
   * asking.
   */
  public synchronized final boolean closeAll(boolean confirm) {
    ImManager.debugLogWithTime("   DEBUG CHAT: Closing Chat Frame", true);

    if (confirm && roomPanels.size() > 1)
    {
      if (JOptionPane.showConfirmDialog(this,
              strings.getString("Are_you_sure_you_want_to_close_all_chat"),
              strings.getString("Close_All_Sessions"),
              JOptionPane.YES_NO_OPTION)
              != JOptionPane.YES_OPTION)
        return false;
    }

    if (roomPanels.size() >= 1) {
      // removeTab shrinks roomPanels as it goes, so the rooms are copied first. Walking the Vector
      // by index would skip rooms: with A, B, C, removing A at i=0 shifts B to index 0, and i=1
      // then reaches C, leaving B open.
      RoomView roomPanelsArr[] = new RoomView[roomPanels.size()];
      roomPanels.copyInto(roomPanelsArr);

      for (int i = 0; i < roomPanelsArr.length; i++) {
        // A No answer on one room stops the loop and returns false; rooms removed before it stay
        // closed and the rest stay open. When the last room goes, removeTab calls closeAll(false)
        // from this same thread, which the reentrant monitor of this synchronized method allows.
        if (!removeTab(roomPanelsArr[i]))
          return false;
      }

      roomPanelsArr = null;

      // Every removeTab succeeded by this point, so clearing both lists leaves them empty.
      roomPanels.removeAllElements();
      roomIds.removeAllElements();
    }

    setVisible(false);
    frame.setVisible(false);

    WindowRegistry.unregister(frame);

    if (!ConfigStore.isChatTab(ClientPolicy.getUserSettings()))
      mainWindow.hideRoom();

    return true;
  }

  /**
   * Looks up principals for the names and starts a new chat with them; nothing happens when the
   * lookup returns null.
   */
  private final void inviteUsers(String[] userNames) {
    iIMPrincipal[] data;

    data = UserCache.getPrincipals(userNames);
    if (data == null)
      return;

    iIM.chatManager.startNewChat(data);
  }

  /**
   * Resolves the names and constructs a compose dialog from them plus the unique principals of all
   * buddy groups; a null lookup aborts.
   */
  private final void startConference(String[] userNames) {
    iIMPrincipal[] data;

    data = UserCache.getPrincipals(userNames);
    if (data == null)
      return;

    MessageComposeDialog msgDialog;

    msgDialog = new MessageComposeDialog(
            ImManager.toVector(data),
            UserCache.getUniquePrincipals(BuddyGroups.getGroupNames()),
            1);
  }

  /**
   * cancel closes all rooms after confirmation and help opens the chat help page; any other
   * command is ignored.
   */
  public final void actionPerformed(ActionEvent e) {
    String action = e.getActionCommand();

    if (action == "cancel")
      closeAll(true);
    else if (action == "help")
      HelpLauncher.showHelp("chat");
  }


  /**
   * This and the selected-room methods below share one pattern: read the selected tab index, do
   * nothing or return false when no tab is selected, otherwise call one RoomView method on
   * roomPanels at that index.
   */
  public final void clearSelectedRoom() {
    int sel;
    sel = tabs.getSelectedIndex();

    if (sel < 0)
      return;

    ((RoomView)roomPanels.elementAt(sel)).clearInput();
  }

  public final void resetSelectedRoom() {
    int sel;
    sel = tabs.getSelectedIndex();

    if (sel < 0)
      return;

    ((RoomView)roomPanels.elementAt(sel)).inviteOthers();
  }

  /**
   * Saves the selected room's transcript panel to a file.
   */
  public final void copySelectedRoom() {
    int sel;
    sel = tabs.getSelectedIndex();

    if (sel < 0)
      return;

    RoomView.getTranscriptPanelOf((RoomView)roomPanels.elementAt(sel)).saveToFile();
  }

  public final void pasteIntoSelectedRoom() {
    int sel;
    sel = tabs.getSelectedIndex();

    if (sel < 0)
      return;

    ((RoomView)roomPanels.elementAt(sel)).flushInputTarget();
  }

  public final void selectAllInSelectedRoom() {
    int sel;
    sel = tabs.getSelectedIndex();

    if (sel < 0)
      return;

    ((RoomView)roomPanels.elementAt(sel)).refreshInputTarget();
  }

  public final void focusSelectedRoom() {
    int sel;
    sel = tabs.getSelectedIndex();

    if (sel < 0)
      return;

    ((RoomView)roomPanels.elementAt(sel)).sendRoomAction();
  }


  public final void closeSelectedRoomInput() {
    int sel;
    sel = tabs.getSelectedIndex();

    if (sel < 0)
      return;

    ((RoomView)roomPanels.elementAt(sel)).sendStatusMessage();

  }

  /**
   * Returns false with no selection, otherwise the answer from removeTab.
   */
  public final boolean removeSelectedTab() {
    int sel;
    sel = tabs.getSelectedIndex();

    if (sel < 0)
      return false;

    return removeTab((RoomView)roomPanels.elementAt(sel));
  }

  /**
   * Reports isComposeEnabled of the selected room; stateChanged uses it to show or hide the
   * toolbar.
   */
  public final boolean isSelectedRoomTyping() {
    int sel;
    sel = tabs.getSelectedIndex();

    if (sel < 0)
      return false;

    return ((RoomView)roomPanels.elementAt(sel)).isComposeEnabled();
  }


  public final void setSelectedRoomWrap(boolean wrapped) {
    int sel;
    sel = tabs.getSelectedIndex();

    if (sel < 0)
      return;

    ((RoomView)roomPanels.elementAt(sel)).setSpeakingAllowed(wrapped);
  }

  public final void clearSelectedRoomLog() {
    int sel;
    sel = tabs.getSelectedIndex();

    if (sel < 0)
      return;

    ((RoomView)roomPanels.elementAt(sel)).clearChatHistory();
  }

  /**
   * Returns the selected room's hasRecipients result, or false with no selection; stateChanged
   * passes it to setExtrasEnabled.
   */
  public final boolean isSelectedRoomEmpty() {
    int sel;
    sel = tabs.getSelectedIndex();

    if (sel < 0)
      return false;

    return ((RoomView)roomPanels.elementAt(sel)).hasRecipients();
  }

  public final void scrollSelectedRoom() {
    int sel;
    sel = tabs.getSelectedIndex();

    if (sel < 0)
      return;

    ((RoomView)roomPanels.elementAt(sel)).showRecipientsDialog();
  }

  public final void findInSelectedRoom() {
    int sel;
    sel = tabs.getSelectedIndex();

    if (sel < 0)
      return;

    ((RoomView)roomPanels.elementAt(sel)).resetCompose();
  }

  public final void setSelectedRoomEditable(boolean editable) {
    int sel;
    sel = tabs.getSelectedIndex();

    if (sel < 0)
      return;

    ((RoomView)roomPanels.elementAt(sel)).setTranscriptEnabled(editable);
  }

  /**
   * Reports isTranscriptEnabled of the selected room; stateChanged uses it for time-stamp
   * visibility.
   */
  public final boolean isSelectedRoomConnected() {
    int sel;
    sel = tabs.getSelectedIndex();

    if (sel < 0)
      return false;

    return ((RoomView)roomPanels.elementAt(sel)).isTranscriptEnabled();
  }



  /**
   * Runs on each selection change. It retitles the frame from the new tab, enables the extras from
   * its recipients, always disables chat, then moves focus into the tab. For a RoomView it also
   * rebinds Enter to its send button and sets toolbar and time-stamp visibility from that room.
   */
  public final void stateChanged(ChangeEvent e) {
    refreshSelectedTitle();

    boolean isEmpty = isSelectedRoomEmpty();
    mainWindow.setExtrasEnabled(isEmpty);

    mainWindow.setChatEnabled(false);

    // requestDefaultFocus is applied only when the selected component is a JComponent; the
    // room-specific state is set only for a RoomView.
    if (tabs.getSelectedComponent() instanceof javax.swing.JComponent) {
      ((javax.swing.JComponent)tabs.getSelectedComponent()).requestDefaultFocus();


      if (tabs.getSelectedComponent() instanceof RoomView) {
        RoomView roomPanel = (RoomView)tabs.getSelectedComponent();
        frame.getRootPane().setDefaultButton(roomPanel.getSendButton());

        mainWindow.setToolBarVisible(isSelectedRoomTyping());

        mainWindow.setTimeStampVisible(isSelectedRoomConnected());
      }
    }
  }


  /**
   * Dispatches room-view topics by type. 0 clears and 1 sets the tab alert, with 1 also raising
   * the main window. 2 removes the tab, 3 refreshes the title of the room with the event's id, 5
   * starts a chat with the named users and 6 a conference. 7 handles an attachment when embedded
   * files are enabled, and any other type, 4 included, is ignored.
   */
  public final void onTopic(RoomViewEvent topic) {
    switch (topic.getType()) {
      case 0:
        tabs.setAlertAt(tabs.indexOfComponent((RoomView)topic.getSource()), false);
        break;

      case 1:
        tabs.setAlertAt(tabs.indexOfComponent((RoomView)topic.getSource()), true);
        mainWindow.raise();
        break;

      case 2:
        removeTab((RoomView)topic.getSource());
        break;

      case 3:
        int roomIndex = roomIds.indexOf(topic.getRoomId());
        if(roomIndex<0) return;
        refreshTabTitle(roomIndex);
        break;

      case 5:
        inviteUsers(topic.getUserNames());
        break;

      case 6:
        startConference(topic.getUserNames());
        break;

      case 7:
        if (ImManager.embeddedFilesEnabled)
          handleAttachment((Message)topic.getMessage());

        break;
    }
  }

  /**
   * Drops malformed bodies and the current user's own attachments. When no attachment is being
   * handled it shows this one at once; otherwise it queues it for processPendingAttachment. Being
   * synchronized, the check and set of handlingAttachment happen under this container's monitor.
   */
  private final synchronized void handleAttachment(Message m) {
    iIMUser sender = UserCache.getSenderUser(m);
    Object[] data = (Object[])m.getBody();

    // Index 2 holds the file name and index 3 the file contents.
    if (data.length < 4 || data[2] == null || data[3] == null)
      return;

    if (ClientPolicy.isCurrentUser(sender))
      return;

    ImManager.debugLogWithTime("   DEBUG CHAT: handleAttachment ", true);


    if (handlingAttachment) {
      pendingMessages.addElement(m);
    } else {
      handlingAttachment = true;
      handleIncomingFile(m, sender);


      handlingAttachment = false;

    }
  }

  /**
   * Shows the save or open dialog for the message body, then drains one queued attachment, which
   * calls back here. Queued files are therefore shown one after another in arrival order.
   */
  public final void handleIncomingFile(Message m, iIMUser sender) {
    Object[] data = (Object[])m.getBody();

    showEmbeddedFileDialog((String)data[2],
            (byte[])data[3],
            sender);

    processPendingAttachment();
  }

  /**
   * Takes the oldest queued message and removes it before handling so it cannot be shown twice,
   * then passes it on with a fresh sender lookup; an empty queue ends the chain.
   */
  public final synchronized void processPendingAttachment() {
    if (pendingMessages.size() == 0)
      return;

    Message m = (Message)pendingMessages.firstElement();
    pendingMessages.removeElementAt(0);

    handleIncomingFile(m, UserCache.getSenderUser(m));
  }

  /**
   * The message text gets the sender's name substituted for __MACRO__ and then the file name for
   * __MACRO1__. Files that isBrowserFile accepts get Open, Save and Ignore buttons; other files
   * get no Open button, the first label being null. The AttachmentHandler receives the name and
   * bytes and acts on the choice.
   */
  public final void showEmbeddedFileDialog(
          String fileName,
          byte[] data,
          iIMUser sender) {
    ImManager.debugLog("   DEBUG CHAT: handleEmbeddedFile ");

    String msg = StringUtility.substitute(strings.getString("You_have_been_sent_the_file"),
            "__MACRO__", ((iIMPrincipal)sender).getDisplayName());
    String title = StringUtility.substitute(strings.getString("Received_a_file_from_"),
            "__MACRO__", ((iIMPrincipal)sender).getDisplayName());
    String[] buttonLabels = {
        strings.getString("Save"),
        strings.getString("Ignore"),
        strings.getString("Open"),
    };

    Point location = null;


    // The frame is raised first, and the dialog is placed at this container's location.
    frame.toFront();
    location = getLocation();

    AttachmentHandler emh =
            new AttachmentHandler(this, fileName, data);
    if (ImManager.isBrowserFile(fileName))
      new ChoiceDialog(frame, location, title,
              StringUtility.substitute(msg,
                      "__MACRO1__", fileName),
              buttonLabels[2], buttonLabels[0], buttonLabels[1],
              true, emh);
    else
      new ChoiceDialog(frame, location, title,
              StringUtility.substitute(msg,
                      "__MACRO1__", fileName),
              null, buttonLabels[0], buttonLabels[1],
              true, emh);
  }


  /**
   * Asks for a target file, starting from the sent name. Returns false when the chooser yields
   * null and true after writing the bytes.
   */
  public final boolean saveEmbeddedFile(String fileName, byte[] data) {
    ImManager.debugLog("   DEBUG CHAT: save Embedded file");

    File file = FileChooser.chooseSaveFile(frame,
            fileName, null, null);

    if (file == null)
      return false;

    FileUtility.save(file, data);

    return true;
  }

  // Gives the file handler access to the owning frame.
  static final JFrame getFrame(RoomViewContainer container) {
    return container.frame;
  }

}
