/*
 * Builds and runs the Swing panel for one chat room or conference. The panel shows a transcript
 * over a compose area, an optional user list beside them in split panes, a row of buttons and
 * buttons supplied by plugin factories. Incoming room traffic is routed by content type to the
 * transcript and to user-list statuses. Outgoing text goes out as a plain room message when the
 * user may speak, or as a queued "net/moderated" message to the reply targets when the room is
 * moderated and the user only has read access. The flags canSpeak, moderated, moderating and
 * hasReadAccess are shared with package helpers through the static accessors at the end, and
 * roomStarted must set canSpeak before sendRoomMessage can post anything to the room directly.
 * Events go out to TopicListeners through dispatchEvent as RoomViewEvents with integer codes.
 */
package unnamed;

import com.meltatra.im.client.iIM;
import com.meltatra.im.net.Connection;
import com.meltatra.im.net.Destination;
import com.meltatra.im.net.Message;
import com.meltatra.im.net.MessageEvent;
import com.meltatra.im.net.QueueMsg;
import com.meltatra.im.net.Room;
import com.meltatra.im.net.RoomListener;
import com.meltatra.im.net.RoomUserEvent;
import com.meltatra.im.net.iIMGroup;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMUser;
import com.meltatra.im.util.SafeResourceBundle;
import com.meltatra.im.util.StringUtility;
import com.sun.im.desktop.MessengerActionListener;
import com.sun.im.desktop.MessengerAppContext;
import com.sun.im.desktop.MessengerBeanFactory;
import com.sun.im.desktop.MessengerConferenceContainer;
import com.sun.im.desktop.MessengerConferenceListener;
import com.sun.im.desktop.MessengerEventListener;
import com.sun.im.desktop.MessengerItemListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

/**
 * Acts as the room, connection-change, chat, mouse and conference-container listener at once, so
 * one instance is registered with several sources in the constructor. detachListeners undoes those
 * registrations.
 */
public class RoomView extends BasePanel
        implements RoomListener, NotificationListener, ChatListener, MouseListener, MessengerConferenceContainer {

    /**
     * Every button label, mnemonic and system message shown by this view is looked up in this
     * shared bundle.
     */
    static SafeResourceBundle bundle = ChatManager.chatBundle;
    /**
     * Supplies the RoomFrame main window, whose send, extras and chat-enabled state this view
     * switches.
     */
    private RoomViewContainer chatSession;
    private ContactListPanel userListPanel;
    private ChatPanel transcriptPanel;
    private ChatInputPanel composePanel;
    private QuestionPanel moderationPanel;
    private ContextMenu popupMenu;
    private JMenuItem sideChatItem;
    private JMenuItem alertItem;
    private Connection connection;
    private JFrame frame;
    /**
     * One handler serves every button and both menu items; removeChatMenuListeners detaches it
     * from the menu items again.
     */
    private ActionHandler actionHandler = new ActionHandler(this);

    /**
     * Public and mutable. getRecipientsLabel shows at most this many names plus one before it
     * appends a "(+n)" count.
     */
    public static int maxNamesShown = 3;

    private boolean conference = false;
    /**
     * Holds TopicListeners. addViewListener keeps duplicates out, and dispatchEvent delivers to
     * them in insertion order.
     */
    private LinkedList listeners = new LinkedList();

    /**
     * Array snapshot of recipients, rebuilt on every addRecipients call. The next send in onChange
     * type 0 consumes it and sets it back to null.
     */
    private iIMUser[] pendingRecipients;

    /**
     * Created lazily by addRecipients and never cleared in this class. It accumulates across calls
     * and may hold the same user twice.
     */
    private LinkedList recipients = null;

    /**
     * Set from outside through setModeratedOf. roomStarted and sendRoomMessage both read it.
     */
    private boolean moderated = false;
    /**
     * True only between startModerating and stopModerating. While it is true, incoming moderated
     * text is queued instead of shown.
     */
    private boolean moderating = false;
    private boolean ready = true;
    /**
     * Stays false until roomStarted or setCanSpeakOf grants it. While it is false, sendRoomMessage
     * can only use the moderated path.
     */
    private boolean canSpeak = false;
    /**
     * Computed only for persistent rooms in roomStarted. For temporary rooms it keeps its false
     * default.
     */
    private boolean hasReadAccess = false;
    /**
     * The recipients of sendModeratedMessage. It is filled and read through getReplyTargetsOf,
     * which returns this same Vector.
     */
    private Vector replyTargets = new Vector(1);
    private boolean showUserList = true;
    private boolean composeVisible = true;
    private Room room;
    /**
     * The last user whose "net/typing" arrived. Any later message from that same user clears it
     * first.
     */
    private String typingUserId = null;
    /**
     * Null until onChange type 4 or chatEventOccurred type 1 sets it, so flushInputTarget and
     * refreshInputTarget need one of those events first.
     */
    private ChatView inputTarget = null;

    JPanel composePane = new JPanel();
    JPanel buttonPane = new JPanel();
    JButton sendButton = new JButton();
    JButton inviteButton = new JButton();
    JButton chatMenuButton = new JButton();
    JButton exitButton = new JButton();
    JButton clearButton = new JButton();
    JButton moderateButton = new JButton();
    JSplitPane topSplit;
    JSplitPane mainSplit;
    JSplitPane moderationSplit;
    /**
     * Created on the first addConferenceListener call.
     */
    private LinkedList conferenceListeners;
    /**
     * At most one relay is registered on the connection at a time. disable removes it.
     */
    private ConferenceRelay conferenceRelay;

    public RoomView(JFrame frame, RoomViewContainer chatSession, Room room, Connection conn, boolean conference) {
        this.conference = conference;
        this.frame = frame;
        this.room = room;
        this.chatSession = chatSession;
        this.connection = conn;
        // The transcript and user list are built first, and the user list is seeded with the
        // current user. Registering as a connection change listener here is reversed in
        // detachListeners.
        transcriptPanel = new ChatPanel(frame);
        transcriptPanel.addChatListener(this);
        userListPanel = new ContactListPanel(this);
        userListPanel.addReceived(ClientPolicy.getCurrentUid(), ClientPolicy.getCurrentDisplayName());
        connection.addChangeListener(this);
        composePanel = new ChatInputPanel(frame, this);
        composePanel.addChatListener(this);
        this.setLayout(new GridBagLayout());

        // The cached room from RoomManager replaces the passed-in room when one exists. Only that
        // cached copy is consulted for "showuserlist", and a missing property keeps the default
        // true.
        Room tmp = RoomManager.getRoom(room.getUID());
        if (tmp != null) {
            this.room = tmp;
            String prop = tmp.getProperty("showuserlist");
            if (prop != null) {
                showUserList = StringUtility.getBoolean(prop);
            }
        }

        if (!showUserList) {
            userListPanel.setVisible(false);
        } else {
            userListPanel.setVisible(true);
        }

        composePane.setLayout(new GridBagLayout());

        // The transcript sits above the compose pane. A resize weight of 1.0 gives all extra
        // height to the transcript.
        topSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, transcriptPanel, composePane);
        topSplit.setResizeWeight(1.0);

        // The user list goes on the configured side. In both orientations the resize weight hands
        // extra width to topSplit: 1.0 when topSplit is the left child, 0.0 when it is the right
        // one.
        if (WindowUtil.isUserListOnRight()) {
            mainSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, topSplit, userListPanel);
            mainSplit.setResizeWeight(1.0f);
        } else {
            mainSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, userListPanel, topSplit);
            mainSplit.setResizeWeight(0.0);
        }

        mainSplit.setOneTouchExpandable(true);
        mainSplit.setDividerSize(10);

        // Gridwidth 0 is GridBagConstraints.REMAINDER, so the chosen component spans the whole
        // first row. When the list is hidden, adding topSplit directly moves it out of mainSplit,
        // because AWT removes a component from its previous parent on add.
        if (showUserList) {
            this.add(mainSplit,
                    new GridBagConstraints(0, 0, 0, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                            new Insets(0, 0, 0, 0), 0, 0));
        } else {
            this.add(topSplit,
                    new GridBagConstraints(0, 0, 0, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                            new Insets(0, 0, 0, 0), 0, 0));
        }

        // Weighty 0.2 and ipady 12 make the editor 12 pixels taller than its minimum and let it
        // take some extra height inside composePane.
        composePane.add(composePanel,
                new GridBagConstraints(0, 1, 1, 1, 1.0, 0.2, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0), 0, 12));

        // Create and layout the button panel
        buttonPane.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
        // Row 1 holds the buttons with weighty 0, so the row never grows vertically and the splits
        // above take all extra height.
        this.add(buttonPane,
                new GridBagConstraints(0, 1, 0, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        sendButton.setText(bundle.getString("Send"));
        // The mnemonic is the first character of the localized "_M" value, so that value must not
        // be empty.
        sendButton.setMnemonic(bundle.getString("Send_M").charAt(0));
        buttonPane.add(sendButton);

        // The invite button joins the row only when the flag is on. Its action listener is
        // attached below in either case.
        if (ImManager.ALLOW_INVITE_OTHERS) {
            inviteButton.setText(bundle.getString("ChatPanel_inviteothers"));
            inviteButton.setMnemonic(bundle.getString("ChatPanel_inviteothers_M").charAt(0));
            buttonPane.add(inviteButton);
        }
        clearButton.setText(bundle.getString("ChatPanel_clear"));
        clearButton.setMnemonic(bundle.getString("ChatPanel_clear_M").charAt(0));
        buttonPane.add(clearButton);

        moderateButton.setText(bundle.getString("ChatPanel_moderate"));
        moderateButton.setMnemonic(bundle.getString("ChatPanel_moderate_M").charAt(0));
        buttonPane.add(moderateButton);
        // The button stays hidden until roomStarted finds a conference with moderated chat enabled
        // and manage rights on the room.
        moderateButton.setVisible(false);

        // Plugin factories are chosen by view kind. An action listener becomes a JButton in the
        // button row, and an item listener becomes a 25x25 toggle button in the compose panel's
        // extra panel. Null listeners and other listener kinds get no component.
        List factories = MessengerBeanRegistry.getFactories(conference ? "mbean.conference" : "mbean.chat");
        int bpx = 4;
        int bpy = 0;
        if (factories != null) {
            ImManager.debugLog("RoomView.Constructor: loading beans: " + factories.size());
            Iterator iter = factories.iterator();
            while (iter.hasNext()) {
                MessengerBeanFactory mbf = (MessengerBeanFactory) iter.next();
                MessengerEventListener mel = mbf.getEventListener(this);
                if (mel != null) {
                    if (mel instanceof MessengerActionListener) {
                        ImManager.debugLog("RoomView.Constructor: Adding button");
                        AbstractButton b = new JButton();
                        EventDispatcher button = MessengerBeanRegistry.createComponent(this, mbf, b);
                        b.setText(button.getLabel());
                        b.setIcon(button.getIcon());
                        buttonPane.add(b,
                                new GridBagConstraints(bpx++, bpy, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                        GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 0, 0));
                    } else if (mel instanceof MessengerItemListener) { // only toggle buttons are handled in the
                                                                       // chat pane
                        ImManager.debugLog("RoomView.Constructor: Adding ToggleButton in Chat Panel");
                        JToggleButton b = new JToggleButton();
                        EventDispatcher button = MessengerBeanRegistry.createComponent(this, mbf, b);
                        b.setSelected(((MessengerItemListener) mel).isSelected());
                        b.setIcon(button.getIcon());
                        b.setPreferredSize(new Dimension(25, 25));
                        composePanel.extraPanel.add(b);
                    }
                }
            }
        }

        // Added after the plugin loop, so the exit button always comes after any plugin buttons in
        // the row.
        exitButton.setText(bundle.getString("ChatPanel_exit_session"));
        exitButton.setMnemonic(bundle.getString("ChatPanel_exit_session_M").charAt(0));
        buttonPane.add(exitButton);

        // Conferences begin with the compose area hidden and the send button disabled. roomStarted
        // may show the area again.
        if (this.conference) {
            this.setComposeVisible(false);
        }

        // The connection is started only after every panel and button exists, and this view is
        // passed along with it.
        ConnectionHandler.startPublicConnectionNow(connection, false, this);

        // Add listeners to buttons
        sendButton.addActionListener(actionHandler);
        inviteButton.addActionListener(actionHandler);
        chatMenuButton.addActionListener(actionHandler);
        clearButton.addActionListener(actionHandler);
        moderateButton.addActionListener(actionHandler);
        exitButton.addActionListener(actionHandler);
        // Runs once all plugin components have been created.
        MessengerBeanRegistry.updateComponents(this);
    }

    /**
     * A disabled send button is reported as null. setComposeVisible is what enables or disables
     * it.
     */
    public final JButton getSendButton() {
        if (sendButton.isEnabled()) {
            return sendButton;
        } else {
            return null;
        }
    }

    /**
     * Settles the user's rights once the room is up. Attaching is first turned off, then each
     * branch that grants a right turns it back on. Example: a persistent room, no write right,
     * moderated true and read access true leaves canSpeak false and shows the compose area, so
     * text goes through sendModeratedMessage. The same room with moderated false becomes read-only
     * and shows a notice.
     */
    public final void roomStarted() {
        ImManager.debugLog("roomStarted called");
        this.composePanel.setAttachAllowed(false);
        if (!RoomManager.isTemporaryRoom(room)) {
            hasReadAccess = AccessControlUtil.canReadDestinationQuietly(room);
            ImManager.debugLog("**** userHasReadAccess: " + hasReadAccess);
        }
        if (conference && ImManager.moderatedChatEnabled && AccessControlUtil.canManageDestination(room)) {
            this.composePanel.setAttachAllowed(true);
            moderateButton.setVisible(true);
        }
        if (RoomManager.isTemporaryRoom(room) || AccessControlUtil.canWriteDestination(room)) {
            this.composePanel.setAttachAllowed(true);
            ImManager.debugLog("RoomView.java: canSpeak: true");
            canSpeak = true;
        }
        if (!RoomManager.isTemporaryRoom(room)) {
            if (!canSpeak && !moderated)
            {
                // if the user is not allowed to speak, and the room is unmoderated
                // then show the room in "read-only" mode
                setComposeVisible(false);
                showSystemMessage(bundle.getString("ChatPanel_readonlymsg"));
            } else if (AccessControlUtil.canWriteDestination(room) || (hasReadAccess && moderated)) {
                this.composePanel.setAttachAllowed(true);
                setComposeVisible(true);
            }
        }
    }

    /**
     * Hides or shows the compose area and keeps the local send button, the main window's send
     * state and composeVisible in step.
     */
    private final void setComposeVisible(boolean visible) {
        composePane.setVisible(visible);
        ImManager.debugLog("in showCompose(): " + visible);
        sendButton.setEnabled(visible);
        chatSession.getMainWindow().setSendEnabled(visible);
        composeVisible = visible;
        if (visible == false) {
            // prevent events reaching the default button, which is the sendButton
            frame.getRootPane().setDefaultButton(null);
            topSplit.revalidate();
        } else {
            frame.getRootPane().setDefaultButton(sendButton);
            // Reinstalls composePane as the bottom of topSplit and lets it take a quarter of any
            // extra height.
            topSplit.setBottomComponent(composePane);
            topSplit.setResizeWeight(0.75);
            topSplit.resetToPreferredSizes();
            topSplit.repaint();
            composePane.repaint();
            this.repaint();
        }
        // Goes to the compose panel when it is visible, otherwise to the base panel.
        requestDefaultFocus();
    }

    /**
     * Wraps whichever component currently fills the first row under the moderation panel. The
     * moderation panel and moderationSplit are created once and reused on every later toggle.
     */
    public final void startModerating() {
        JComponent lowerSplit;

        moderating = true;

        // Remove lower split
        lowerSplit = showUserList ? (JComponent) mainSplit : (JComponent) topSplit;
        lowerSplit.setVisible(false);
        this.remove(lowerSplit);

        // Resize the window
        Dimension size = frame.getSize();
        // Raises the frame to at least 500 pixels high to make room for the question panel. Wider
        // or taller frames keep their size.
        if (size.height < 500) {
            Dimension newSize = new Dimension(size.width, 500);
            frame.setSize(newSize);
        }

        // Add the moderation panel
        if (moderationPanel == null) {
            moderationPanel = new QuestionPanel(this, frame);
        }

        if (moderationSplit == null) {
            moderationSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        }

        moderationSplit.setTopComponent(moderationPanel);
        moderationSplit.setBottomComponent(lowerSplit);
        moderationSplit.setDividerLocation(0.30);
        moderationSplit.setResizeWeight(0.30);
        this.add(moderationSplit,
                new GridBagConstraints(0, 0, 0, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0), 0, 0));

        moderateButton.setText(bundle.getString("ChatPanel_unmoderate"));
        moderationPanel.setVisible(true);
        lowerSplit.setVisible(true);
        moderationSplit.setVisible(true);

        requestDefaultFocus();

        // Reconnect
        ImManager.debugLog("  DEBUG: RoomView.startModerating(): Starting moderated connection");
        // Queues a restart of the connection with the flag true. stopModerating queues one with
        // false.
        ConnectionHandler.queueStart(connection, true);
    }

    /**
     * Reverses startModerating and depends on it having run, because moderationSplit is only
     * created there. onModerateClicked calls this only while moderating is true.
     */
    public final void stopModerating() {
        moderating = false;

        // Remove moderation panel
        moderationSplit.setVisible(false);
        this.remove(moderationSplit);

        JComponent lowerSplit = showUserList ? (JComponent) mainSplit : (JComponent) topSplit;
        // Adding lowerSplit back to the panel takes it out of moderationSplit again.
        this.add(lowerSplit,
                new GridBagConstraints(0, 0, 0, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0), 0, 0));
        lowerSplit.setVisible(true);

        moderateButton.setText(bundle.getString("ChatPanel_moderate"));
        requestDefaultFocus();

        // Reconnect
        ImManager.debugLog("  DEBUG: RoomView.startModerating(): Start unmoderated connection");
        ConnectionHandler.queueStart(connection, false);
    }

    /**
     * Uses proportional positions: the transcript takes 65% of the height, and the user list takes
     * 20% of the width on its configured side.
     */
    public final void restoreSplitDividers() {
        topSplit.setDividerLocation(0.65);
        if (WindowUtil.isUserListOnRight()) {
            mainSplit.setDividerLocation(.8);
        } else {
            mainSplit.setDividerLocation(.2);
        }
    }

    /**
     * Shows or hides the tool bar of the compose panel
     */
    public final void setSpeakingAllowed(boolean yes) {
        composePanel.setToolBarVisible(yes);
    }

    /**
     * Reports toolbar visibility, not composeVisible.
     */
    public final boolean isComposeEnabled() {
        return composePanel.isToolBarVisible();
    }

    /**
     * Returns early when nothing changes, and in that case the passed room is not stored either.
     * Showing the list builds a new mainSplit each time and inserts it at index 0. Hiding it
     * empties mainSplit so that topSplit can be re-added directly.
     */
    public final void setUserListShown(boolean yes, Room room) {
        if (showUserList == yes) {
            return;
        }
        this.room = room;
        showUserList = yes;
        if (yes) {
            this.remove(topSplit);
            userListPanel.setVisible(true);
            topSplit.setVisible(true);
            if (WindowUtil.isUserListOnRight()) {
                mainSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, topSplit, userListPanel);
                mainSplit.setResizeWeight(1.0f);
            } else {
                mainSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, userListPanel, topSplit);
                mainSplit.setResizeWeight(0.0);
            }
            mainSplit.setOneTouchExpandable(true);
            mainSplit.setDividerSize(10);

            this.add(mainSplit,
                    new GridBagConstraints(0, 0, 0, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                            new Insets(0, 0, 0, 0), 0, 0),
                    0);
        } else {
            // removeAll releases topSplit and userListPanel from the old split before topSplit is
            // added to this panel.
            mainSplit.removeAll();
            this.remove(mainSplit);

            userListPanel.setVisible(false);

            this.add(topSplit,
                    new GridBagConstraints(0, 0, 0, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                            new Insets(0, 0, 0, 0), 0, 0),
                    0);
        }
        restoreSplitDividers();

        this.revalidate();
    }

    public final Room getRoom() {
        return room;
    }

    public final ChatInputPanel getComposePanel() {
        return composePanel;
    }

    public final Connection getConnection() {
        return connection;
    }

    public final boolean isConference() {
        return conference;
    }

    public final void clearChatHistory() {
        transcriptPanel.clearDocument();
    }

    /**
     * Delegates to the editor's send(), the same call onClearClicked makes.
     */
    public final void clearInput() {
        composePanel.getEditor().send();
    }

    public final void scrollTranscriptToEnd() {
        transcriptPanel.scrollToEnd();
    }

    /**
     * Throws if no compose or chat event has set inputTarget yet.
     */
    public final void flushInputTarget() {
        inputTarget.flush();
    }

    public final void refreshInputTarget() {
        inputTarget.refresh();
    }

    public final void resetCompose() {
        composePanel.attachFile();
    }

    /**
     * Only the transcript's timestamp display is switched.
     */
    public final void setTranscriptEnabled(boolean yes) {
        transcriptPanel.setShowTimestamps(yes);
    }

    public final boolean isTranscriptEnabled() {
        return transcriptPanel.isShowTimestamps();
    }

    private final void announceModerated() {
        showSystemMessage(bundle.getString("ChatPanel_roomhasbeenModerated"));
    }

    private final void announceNotModerated() {
        showSystemMessage(bundle.getString("ChatPanel_roomnotModerated"));
    }

    public final void showSystemMessage(String msg) {
        transcriptPanel.displayMessage(msg);
    }

    public final void addChatMessage(boolean all, String msg, String nick) {
        transcriptPanel.postMessage(all, msg, nick);
    }

    // Room functions
    public final void handleRoomMessage(Message msg) {
        // The body is an Object array whose first element is the text. It is always posted as
        // someone else's line. Activity and a sound fire only for other senders, and then
        // listeners get code 7 with the message.
        Object[] cvec = (Object[]) msg.getBody();
        iIMUser sender = UserCache.getSenderUser(msg);
        transcriptPanel.postMessage(false, (String) cvec[0],
                ((iIMPrincipal) sender).getDisplayName());
        if (!ClientPolicy.isCurrentUser(sender)) {
            notifyPresenceChanged(true);
            SoundManager.playSound(SoundManager.RECEIVE);
        }
        dispatchEvent(this, 7, connection.getDestination().getUID(), null, msg);
    }

    /**
     * Null principals are skipped and groups are expanded recursively into users. Principals that
     * are neither users nor groups are ignored. Example: [u1, group{u2,u3}] appends u1, then the
     * recursion appends u2 and u3 and rebuilds pendingRecipients as [u1,u2,u3], and the outer call
     * rebuilds the same array again.
     */
    public final void addRecipients(iIMPrincipal[] ids) {
        if (ids == null) {
            return;
        }

        if (recipients == null) {
            recipients = new LinkedList();
        }

        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == null) {
                continue;
            }

            if (ids[i] instanceof iIMGroup) {
                iIMUser[] users = ServerGroupManager.getGroupUsers((iIMGroup) ids[i]);
                if (users != null) {
                    addRecipients(users);
                }
            } else if (ids[i] instanceof iIMUser) {
                recipients.add(ids[i]);
                userListPanel.addSent(ids[i].getUID(), ids[i].getDisplayName());
            }
        }
        pendingRecipients = new iIMUser[recipients.size()];
        int count = 0;
        for (Iterator iter = recipients.iterator(); iter.hasNext();) {
            pendingRecipients[count++] = (iIMUser) iter.next();
        }
    }

    /**
     * Persistent rooms are labelled with the room name. A list with at most one uid is labelled
     * with the "None" string. Otherwise the label joins the first word of each name except the
     * current user's. Example with maxNamesShown 3 and principals [me,A,B,C,D,E]: loopCount drops
     * to 5, and at i=4 D is the fourth name, so 5-4=1 gives "A, B, C, D (+1)". With [me,A,B,C,D]
     * the difference is 0 and the label is "A, B, C, D".
     */
    public final String getRecipientsLabel() {
        String[] uids = userListPanel.getAllUsers();

        // Create an array that we can use
        iIMPrincipal[] principals = UserCache.getPrincipals(uids);

        // now produce an array of display names separated by commas
        StringBuffer labelbuffer = new StringBuffer();

        // Since we remove the current user from the list
        int loopCount = principals.length;
        int nameShown = 0;

        // Check if the room is persistent. If so.. then get the room name
        if (room != null && !RoomManager.isTemporaryRoom(room)) {
            return ((Destination) room).getName();
        }
        // if we have just the current user in the list
        else if (uids.length <= 1) {
            return bundle.getString("ChatFrame_None");
        }

        for (int i = 0; i < principals.length; i++) {
            // Do not show the current users name in the header of the window
            if (principals[i].getUID().equals(ClientPolicy.getCurrentUid())) {
                --loopCount;
                continue;
            }

            String displayName = principals[i].getDisplayName();

            // Keep only the first word of the display name
            int spaceIndx = -1;
            // The index must be above 0, so a name starting with a space is kept whole.
            if ((spaceIndx = displayName.indexOf(" ")) > 0) {
                displayName = displayName.substring(0, spaceIndx).trim();
            }

            if (nameShown++ > 0) {
                labelbuffer.append(", ");
            }

            // Append the name
            labelbuffer.append(displayName);

            if (nameShown > maxNamesShown && ((loopCount - i) > 0)) {
                labelbuffer.append(" (+");
                labelbuffer.append((loopCount - i));
                labelbuffer.append(")");
                break;
            }
        }

        return labelbuffer.toString();
    }

    /**
     * Undoes the constructor's registrations and stops and removes the connection. The conference
     * relay is removed separately by disable.
     */
    public final void detachListeners() {
        removeChatMenuListeners();
        userListPanel.clearSelection();
        transcriptPanel.reset();
        composePanel.releaseResources();
        connection.removeChangeListener(this);

        ConnectionHandler.queueStop(connection);
        ConnectionHandler.removeConnection(connection);

        composePanel.removeChatParticipant(this);
        transcriptPanel.removeChatListener(this);
    }

    /**
     * Hides the menu and empties it, because showChatMenu adds the items again on every show.
     */
    public final void hideChatMenu() {
        if (popupMenu == null) {
            return;
        }
        popupMenu.setVisible(false);
        popupMenu.removeAll();
        popupMenu.invalidate();
        popupMenu.validate();
    }

    /**
     * The alert item is created only if alerts are allowed when the menu is first built. Otherwise
     * it stays null and is skipped everywhere.
     */
    private final void createChatMenu() {
        popupMenu = new ContextMenu();
        sideChatItem = new JMenuItem(bundle.getString("ChatPanel_sidechat___new_JMenuItem"));
        sideChatItem.addActionListener(actionHandler);
        if (AccessControlUtil.canSendAlerts()) {
            alertItem = new JMenuItem(bundle.getString("ChatPanel_alert___new_JMenuItem"));
            alertItem.addActionListener(actionHandler);
        }
    }

    /**
     * The first call builds the menu, and later calls clear the previous items. Items are added
     * only when the source is chatMenuButton, and the menu opens 100 pixels left of and 50 above
     * the button.
     */
    private final void showChatMenu(Component source) {
        if (popupMenu == null) {
            createChatMenu();
        } else {
            hideChatMenu();
        }
        if (source == chatMenuButton) {
            popupMenu.add(sideChatItem);
            if (alertItem != null) {
                popupMenu.add(alertItem);
            }
            popupMenu.show(this.chatMenuButton, -100, -50);
        }
    }

    /**
     * Does nothing if the menu was never built.
     */
    private final void removeChatMenuListeners() {
        if (popupMenu == null) {
            return;
        }
        sideChatItem.removeActionListener(actionHandler);
        if (alertItem != null) {
            alertItem.removeActionListener(actionHandler);
        }
    }

    /**
     * The modal dialog blocks until it closes. It starts with no preselection and offers every
     * active user. A cancelled message prompt returns null and aborts, but an empty message still
     * sends. Groups are expanded, and users already in the list are skipped. If nobody new
     * remains, no invitation is sent.
     */
    public final void inviteOthers() {
        iIMPrincipal[] selId = new iIMPrincipal[0];

        Vector allRecipients = UserCache.getUniquePrincipals(UserStatusManager.getActiveIds());
        InviteUsersDialog iud = new InviteUsersDialog(frame, ImManager.toVector(selId), allRecipients, true);

        iud.setTitle(bundle.getString("ChatPanel_usTitle"));
        iud.setModal(true);
        iud.setVisible(true);

        selId = iud.getExpandedRecipients();

        // Get the selected principals from the dialog
        if (selId == null || selId.length == 0) {
            return;
        }

        // Prompt user for message to send to all.
        String msg = JOptionPane.showInputDialog(this, bundle.getString("Enter_Invite_Msg_2"));
        if (msg == null) {
            return; // "cancel pressed"
        }

        // Invite users to this chat session.
        Vector v = new Vector();

        for (int i = 0; i < selId.length; i++) {
            // Individually select each user.

            if (selId[i] instanceof iIMUser) {
                if (!userListPanel.containsUser(selId[i].getUID())) {
                    userListPanel.addSent(selId[i].getUID(), selId[i].getDisplayName());
                    v.addElement(selId[i]);
                }
            } else { // if not user, is group.
                iIMUser[] arr = ServerGroupManager.getGroupUsers((iIMGroup) selId[i]);
                if (arr != null) {
                    for (int j = 0; j < arr.length; j++) {
                        if (!userListPanel.containsUser(arr[j].getUID())) {
                            userListPanel.addSent(arr[j].getUID(), arr[j].getDisplayName());
                            v.addElement(arr[j]);
                        }
                    }
                }
            }
        }

        if (v.size() == 0) {
            return;
        }

        iIMUser[] selectedUserIds = new iIMUser[v.size()];
        v.copyInto(selectedUserIds);

        sendInvitation(msg, selectedUserIds);
    }

    /**
     * Whether the user list has any users
     */
    public final boolean hasRecipients() {
        // The answer depends on the list's selection state. mouseClicked uses it to switch the
        // main window's extras.
        return userListPanel.hasSelection();
    }

    /**
     * Dialog to add users from the list
     */
    public final void showRecipientsDialog() {
        // Returns without a dialog when nothing is selected.
        String[] uids = userListPanel.getSelectedUsers();

        if (uids == null || uids.length < 1) {
            return;
        }

        Vector users = ImManager.toVector(UserCache.getPrincipals(uids));
        AddContactDialog d = new AddContactDialog(frame, users, false);
        d.setModal(true);
        d.setVisible(true);
    }

    /**
     * Dispatches an event for the selected users of the list
     */
    public final void sendRoomAction() {
        String[] selected = userListPanel.getSelectedUsers();
        if (selected == null || selected.length < 1) {
            return;
        }
        // Sends event code 5 with the selected uids. Nothing is sent when the selection is empty.
        dispatchEvent(this, 5, connection.getDestination().getUID(), selected, null);
    }

    /**
     * Dispatches a status event for the selected users of the list
     */
    public final void sendStatusMessage() {
        String[] targets = userListPanel.getSelectedUsers();
        // Code 6 is dispatched even when targets is null or empty, unlike sendRoomAction.
        dispatchEvent(this, 6, connection.getDestination().getUID(), targets, null);
    }

    /**
     * Send a moderated message to the reply targets.
     */
    private final void sendModeratedMessage(String messageBody) {
        ImManager.debugLog("RoomView.java / sendModeratedMessage");
        // The body is [text, room uid]. handleIncomingMessage reads element 0 of this array on the
        // receiving side.
        Object[] bodyobj = new Object[2];
        bodyobj[0] = messageBody;
        bodyobj[1] = room.getUID();
        MessageFactory.dispatchTo(
                MessageFactory.createQueueMessage(bodyobj, "net/moderated", "", true, 0L), replyTargets);
        composePanel.getEditor().finishEditing();
    }

    /**
     * Send an acknowledgement to a single user
     */
    private final void sendAcknowledgement(iIMUser id, boolean accepted) {
        // The subject is the same in both cases; only the body switches between the ack and nack
        // text.
        String subject, body;
        if (accepted) {
            subject = bundle.getString("ChatPanel_ackSubject");
            body = bundle.getString("ChatPanel_ackBody");
        } else {
            subject = bundle.getString("ChatPanel_ackSubject");
            body = bundle.getString("ChatPanel_nackBody");
        }

        Vector users = new Vector(1);
        users.addElement(id);

        Object bodyobj = MessageFactory.createWindowProperties(body, 0, 0, 0, 0, Color.white, "" +
                PathConfig.messageDirCopy + File.separator, null, null);
        QueueMsg msg = MessageFactory.createQueueMessage(bodyobj, "net/htmlex", subject, true, 0L);

        // The recipient is not allowed to reply to this message.
        msg.setReplyAllowed(false);

        MessageFactory.dispatchTo(msg, users);
    }

    /**
     * Send a moderation reply to a single user
     *
     */
    private final void sendModerationReply(iIMUser id, boolean accepted) {
        Object[] bodyobj;
        String body;

        if (accepted) {
            body = bundle.getString("ChatPanel_ackBody");
        } else {
            body = bundle.getString("ChatPanel_nackBody");
        }

        Vector users = new Vector(1);
        users.addElement(id);

        bodyobj = new Object[2];
        bodyobj[0] = body;
        bodyobj[1] = this.room.getUID();

        MessageFactory.dispatchTo(
                MessageFactory.createQueueMessage(bodyobj, "net/moderated", "", true, 0L), users);
    }

    private final void handleModeratedMessage(iIMUser id, String body, boolean thisPrincipal) {
        ImManager.debugLog("RoomView.java: newModeratedMessageAdded(), moderate: " + moderating);

        if (body == null) {
            // Blank message
            return;
        }

        // When not moderating, the text is posted with a null nickname.
        if (!moderating) {
            transcriptPanel.postMessage(thisPrincipal, body, null);
        } else {
            if (moderating) {
                // The moderator's queue is capped at ImManager.moderatedChatMaxTableItems. At or over
                // the cap the sender gets a rejection and the text is dropped; otherwise the
                // sender is acknowledged and the text is queued.
                if (moderationPanel.getQuestionCount() >= ImManager.moderatedChatMaxTableItems) {
                    sendModerationReply(id, false); // nack
                } else {
                    sendModerationReply(id, true); // ack
                    moderationPanel.addQuestion(id, body);
                }
            }
        }
    }

    /**
     * Messages without a resolvable sender are dropped. Any message from the recorded typing user
     * clears typingUserId before the content type is checked, and "net/typing" records it again.
     * Unknown content types change nothing else.
     */
    public final void handleIncomingMessage(Message msg) {
        String type = msg.getContentType();
        iIMUser sender = UserCache.getSenderUser(msg);

        if (sender == null) {
            return;
        }

        String id = ((iIMPrincipal) sender).getUID();

        boolean thisPrincipal = ClientPolicy.isCurrentUser(sender);

        if (id.equals(typingUserId)) {
            typingUserId = null;
        }
        if (type.equals("net/typing")) {
            userListPanel.setStatus(id, BuddyListModel.TYPE_KEYBOARD);
            typingUserId = id;
        } else if (type.equals("net/typing_off")) {
            userListPanel.setStatus(id, BuddyListModel.TYPE_CHAT);
        } else if (type.equals("net/sendfile")) {
            userListPanel.setStatus(id, BuddyListModel.TYPE_CHAT_ALT);
        } else if (type.equals("net/recfile")) {
            userListPanel.setStatus(id, BuddyListModel.TYPE_CHAT_OTHER);
        } else if (type.equals("net/chat")) {
            // A "net/chat" body is a plain String, unlike the Object array used by room and
            // moderated messages.
            transcriptPanel.postMessage(thisPrincipal, (String) msg.getBody(),
                    ((iIMPrincipal) sender).getDisplayName());
            userListPanel.setStatus(id, BuddyListModel.TYPE_CHAT);
            if (!thisPrincipal) {
                notifyPresenceChanged(true);
                SoundManager.playSound(SoundManager.RECEIVE);
            }
        } else if (type.equals("net/chatex")) {
            userListPanel.setStatus(id, BuddyListModel.TYPE_CHAT); // New activity message
            // The sender's display name replaces the "__MACRO__" placeholder in the localized
            // notice. Unlike "net/chat", no sound plays.
            String str = bundle.getString("Attachment_received_from_");
            str = StringUtility.substitute(str, "__MACRO__", ((iIMPrincipal) sender).getDisplayName());

            transcriptPanel.displayMessage(str);

            dispatchEvent(this, 7, connection.getDestination().getUID(), null, msg);

            if (!thisPrincipal) {
                notifyPresenceChanged(true);
            }
        } else if (type.equals("net/moderated")) {
            Object[] bodyvec = (Object[]) msg.getBody();
            // An empty body array is ignored entirely, including the status update.
            if (bodyvec.length > 0) {
                handleModeratedMessage(sender, (String) bodyvec[0], thisPrincipal);
                userListPanel.setStatus(id, BuddyListModel.TYPE_CHAT);
                if (!thisPrincipal) {
                    notifyPresenceChanged(true);
                    SoundManager.playSound(SoundManager.RECEIVE);
                }
            }
        }
    }

    public final void messageAdded(MessageEvent messageEvent) {
        // Room callbacks are moved onto the Swing event thread before any UI work.
        SwingUtilities.invokeLater(new MessageAddedTask(this, messageEvent));
    }

    public final void messageDeleted(MessageEvent messageEvent) {
        // n/a
    }

    public final void roomUserStatusChange(RoomUserEvent roomUserEvent) {
        SwingUtilities.invokeLater(new RoomUserStatusThread(this, roomUserEvent, this));
    }

    /**
     * A click enables the main window's extras only while the user list has a selection.
     */
    public final void mouseClicked(MouseEvent e) {
        // Allow/Disallow the buttons/actions on the basis of the stated conditions
        // When clicked on the TranscriptPane

        boolean hasRecipients = hasRecipients();

        chatSession.getMainWindow().setExtrasEnabled(hasRecipients);
    }

    public final void mousePressed(MouseEvent e) {

    }

    public final void mouseReleased(MouseEvent e) {

    }

    public final void mouseEntered(MouseEvent e) {

    }

    public final void mouseExited(MouseEvent e) {

    }

    final void onClearClicked(ActionEvent e) {
        composePanel.getEditor().send();
    }

    final void onInviteClicked(ActionEvent e) {
        this.inviteOthers();
    }

    final void onChatMenuClicked(ActionEvent e) {
        showChatMenu(chatMenuButton);
    }

    final void onClearTranscriptClicked(ActionEvent e) {
        transcriptPanel.clearDocument();
    }

    final void onModerateClicked(ActionEvent e) {
        if (!moderating) {
            startModerating();
        } else {
            stopModerating();
        }
    }

    final void onUserActionClicked(ActionEvent e) {
        fireEvent(this, 2, connection.getDestination().getUID());
    }

    /**
     * Code 1 reports incoming activity and code 0 reports the user's own sending or typing.
     */
    public final void notifyPresenceChanged(boolean activity) {
        if (activity) {
            fireEvent(this, 1, connection.getDestination().getUID());
        } else {
            fireEvent(this, 0, connection.getDestination().getUID());
        }
    }

    // Send a normal chat message to the room group
    public final void sendRoomMessage(String text) {
        ImManager.debugLog("RoomView.java / sendRoomMsg");
        Message msg;
        ImManager.debugLog("RoomView.java: canSpeak: " + canSpeak);
        ImManager.debugLog("RoomView.java: isModerated: " + moderated);

        // An attachment goes out as its own "net/chatex" message with the body ["", null, name,
        // data]. The typed text follows separately below. Moderated traffic carries text alone, so
        // a user who reaches the room only through the moderator sends the text below and no
        // attachment.
        if (composePanel.attachmentData != null) {
            Object[] rest = new Object[4];
            rest[0] = "";
            rest[1] = null;
            rest[2] = composePanel.attachedFileName;
            rest[3] = composePanel.attachmentData;
            if (canSpeak) {
                ImManager.debugLog("Sending CHATEX");
                // Send using extended interface
                msg = MessageFactory.createRoomMsg("net/chatex", rest, connection);
                MessageFactory.dispatch(msg);
            }
        }

        if (canSpeak) {
            ImManager.debugLog("sendRoomMsg() -- sending regularly");
            // Send using normal interface
            msg = MessageFactory.createRoomMsg("net/chat", text, connection);
            MessageFactory.dispatch(msg);
        } else {
            if (moderated && hasReadAccess) {
                ImManager.debugLog("Sending 3");
                sendModeratedMessage(text);
            }
        }
    }

    /**
     * Invites the pending recipients with the text and any attachment, then clears the snapshot so
     * later sends go to the room only. The recipients list keeps its entries, so the next
     * addRecipients rebuilds the snapshot including earlier users.
     */
    public final void sendPendingMessage(String msg) {
        MessageFactory.sendInvite(pendingRecipients, msg, composePanel.attachedFileName, composePanel.attachmentData,
                (Room) connection.getDestination(), true);
        pendingRecipients = null;
    }

    /**
     * Uses the same invite call as sendPendingMessage with the last flag false, and leaves
     * pendingRecipients untouched.
     */
    public final void sendInvitation(String msg, iIMUser[] selId) {
        MessageFactory.sendInvite(selId, msg, composePanel.attachedFileName, composePanel.attachmentData,
                (Room) (connection.getDestination()), false);
    }

    /**
     * Handles events coming from the compose area
     */
    public final void onChange(ComposeEvent e) {
        RoomFrame chatFrame = chatSession.getMainWindow();
        switch (e.getType()) {
            case 0:
                if (pendingRecipients != null) {
                    this.sendRoomMessage(e.getText());
                    sendPendingMessage(e.getText());
                } else {
                    this.sendRoomMessage(e.getText());
                }
                notifyPresenceChanged(false);
                composePanel.resetState();
                break;
            case 3:
            case 5:
                break;

            case 4:
                notifyPresenceChanged(false);
                inputTarget = composePanel.getEditor();
                chatFrame.setChatEnabled(true);
                chatFrame.validate();
                break;

            case 1:
                MessageFactory.dispatch(MessageFactory.createRoomMsg("net/typing_off", null, connection));
                break;

            case 2:
                notifyPresenceChanged(false);
                if (pendingRecipients == null || pendingRecipients.length == 0) {
                    MessageFactory.dispatch(MessageFactory.createRoomMsg("net/typing", null, connection));
                    break;
                }
                break;
        }
    }

    /**
     * Type 1 makes the transcript the input target and disables chat in the main window. Other
     * types do nothing.
     */
    public final void chatEventOccurred(ChatEvent e) {
        RoomFrame chatFrame = chatSession.getMainWindow();
        switch (e.getType()) {
            case 1:
                inputTarget = transcriptPanel;
                chatFrame.setChatEnabled(false);
                chatFrame.validate();
                break;
            case 2:
                break;
        }
    }

    /**
     * Duplicates are detected with equals through contains.
     */
    public final void addViewListener(TopicListener v) {
        if (!listeners.contains(v)) {
            listeners.add(v);
        }
    }

    public final void removeViewListener(TopicListener v) {
        listeners.remove(v);
    }

    public final void fireEvent(Object monitor, int code, String roomId) {
        dispatchEvent(monitor, code, roomId, null, null);
    }

    /**
     * Delivery is synchronous on the caller's thread. A listener that adds or removes listeners
     * during delivery makes the LinkedList iterator throw ConcurrentModificationException.
     */
    public final void dispatchEvent(Object monitor, int code, String roomId, String[] uids, Object msg) {
        RoomViewEvent e = new RoomViewEvent(monitor, code, roomId, uids, msg);
        for (Iterator iter = listeners.iterator(); iter.hasNext();) {
            ((TopicListener) iter.next()).onTopic(e);
        }
    }

    /**
     * Takes the same path as a compose send but never invites pending recipients.
     */
    public final void addTextMessage(String s) {
        sendRoomMessage(s);
    }

    /**
     * The relay is created and registered only with the first listener. Removing listeners never
     * unregisters it.
     */
    public final synchronized void addConferenceListener(MessengerConferenceListener listener) {
        if (conferenceListeners == null) {
            conferenceListeners = new LinkedList();
        }
        conferenceListeners.add(listener);
        if (conferenceRelay == null) {
            conferenceRelay = new ConferenceRelay(this);
            connection.addChangeListener(conferenceRelay);
        }
    }

    /**
     * Needs a prior addConferenceListener, because the list is created there.
     */
    public final synchronized void removeConferenceListener(MessengerConferenceListener listener) {
        conferenceListeners.remove(listener);
    }

    public final Component getComponent() {
        return this;
    }

    /**
     * Overrides the deprecated Component.disable(), so calling it does not disable the panel. It
     * only unregisters the relay, and a later addConferenceListener registers a new one.
     */
    public final synchronized void disable() {
        if (conferenceRelay != null) {
            connection.removeChangeListener(conferenceRelay);
            conferenceRelay = null;
        }
    }

    public final MessengerAppContext getAppContext() {
        return iIM.mainWindow;
    }

    public final void outputError(String text) {
        JOptionPane.showMessageDialog(this, text);
    }

    public final void setServerArchive(boolean yes) {
        connection.setArchive(yes);
    }

    /**
     * Example: when the current user's own "net/typing" was the last recorded, true includes that
     * user and returns true, while false excludes them and returns false.
     */
    public final boolean isSomeoneTyping(boolean includeUser) {
        ImManager.debugLog("RoomView.isSomeoneTyping(): typingUserID: " + typingUserId);
        if (includeUser) {
            return typingUserId != null;
        } else {
            return typingUserId != null && !typingUserId.equals(ClientPolicy.getCurrentUid());
        }
    }

    public final boolean isOtherUserTyping() {
        return this.isSomeoneTyping(false);
    }

    /**
     * Overrides the deprecated JComponent method so that focus lands in the compose panel whenever
     * it is visible.
     */
    public final boolean requestDefaultFocus() {
        if (composePane.isVisible()) {
            return composePanel.requestDefaultFocus();
        } else {
            return super.requestDefaultFocus();
        }
    }

    // Static accessors for the package helpers that update a view, such as RoomUserStatusThread.
    static final boolean canSpeakOf(RoomView v) {
        return v.canSpeak;
    }

    static final void setCanSpeakOf(RoomView v, boolean b) {
        v.canSpeak = b;
    }

    static final boolean isModeratedOf(RoomView v) {
        return v.moderated;
    }

    static final void setModeratedOf(RoomView v, boolean b) {
        v.moderated = b;
    }

    static final boolean isModeratingOf(RoomView v) {
        return v.moderating;
    }

    static final boolean isConferenceOf(RoomView v) {
        return v.conference;
    }

    /**
     * Returns the live Vector, so changes made by callers decide who receives
     * sendModeratedMessage.
     */
    static final Vector getReplyTargetsOf(RoomView v) {
        return v.replyTargets;
    }

    static final Connection getConnectionOf(RoomView v) {
        return v.connection;
    }

    static final Room getRoomOf(RoomView v) {
        return v.room;
    }

    static final RoomViewContainer getChatSessionOf(RoomView v) {
        return v.chatSession;
    }

    static final ContactListPanel getUserListPanelOf(RoomView v) {
        return v.userListPanel;
    }

    static final ChatPanel getTranscriptPanelOf(RoomView v) {
        return v.transcriptPanel;
    }

    /**
     * Has the same side effects as setComposeVisible, including the default-button and main-window
     * updates.
     */
    static final void setComposeVisibleOf(RoomView v, boolean b) {
        v.setComposeVisible(b);
    }

    static final void announceModeratedOf(RoomView v) {
        v.announceModerated();
    }

    static final void announceNotModeratedOf(RoomView v) {
        v.announceNotModerated();
    }

    static final JMenuItem getSideChatItemOf(RoomView v) {
        return v.sideChatItem;
    }

    static final JMenuItem getAlertItemOf(RoomView v) {
        return v.alertItem;
    }

    static final LinkedList getConferenceListenersOf(RoomView v) {
        return v.conferenceListeners;
    }
}
