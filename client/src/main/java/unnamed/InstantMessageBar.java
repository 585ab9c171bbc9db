/*
 * A frame that shows one received Message: sender and subject labels, an HTML body pane inside a
 * MessagePanel, an optional attachment row, and File, Tools and Help menus. The constructor builds
 * everything while the frame is hidden, then shows it and sets the title by display type. Display
 * type 1 gets a timestamped alert title. Type 6 skips reply, staying on top and archiving.
 * Activating or disposing the frame runs finishViewing, which posts the message to MessageFactory.
 * actionPerformed routes each menu item by comparing the event source with the item fields.
 */
package unnamed;

import com.meltatra.im.client.iIM;
import com.meltatra.im.net.Message;
import com.meltatra.im.net.QueueMsg;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMUser;
import com.meltatra.im.util.FileUtility;
import com.meltatra.im.util.SafeResourceBundle;
import com.meltatra.im.util.StringUtility;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import javax.accessibility.AccessibleContext;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

public final class InstantMessageBar extends BaseFrame {

    /**
     * Supplies all titles, menu texts, mnemonics and header templates used by this frame.
     */
    static SafeResourceBundle swingBundle = new SafeResourceBundle("com.meltatra.im.client.swing.swing");
    static SafeResourceBundle communicatorBundle = new SafeResourceBundle("com.meltatra.im.client.swing.communicator.communicator");
    /**
     * actionPerformed compares event sources with these fields by identity, and
     * removeActionListeners detaches this frame from them on dispose.
     */
    private JMenuItem closeItem, forwardItem, replyItem,
            addContactItem, saveItem, printItem, helpItem;
    private JMenu fileMenu, toolsMenu, helpMenu;
    private JMenuBar menuBar;
    private ContextMenu contentPanel;
    private Message message;
    private Hashtable extraProps = null;
    private JLabel fromLabel, subjectLabel;
    private AttachmentPanel attachmentPanel;
    private JEditorPane bodyPane;
    private boolean needsLayout = true;
    /**
     * Stays -1 only until the constructor runs; values 1 and 6 change the title, reply, on-top and
     * archiving behaviour.
     */
    private int displayType = -1;
    private MessagePanel htmlPanel;

    public InstantMessageBar(Message message, int displayType) {
        ImManager.debugLog("DEBUG: InstantMessageBar.<init>: Starting");
        this.message = message;
        this.displayType = displayType;
        String title = swingBundle.getString("InstantMessageBar_title");
        setTitle(title);
        AccessibleContext context = getAccessibleContext();
        context.setAccessibleDescription(title);
        // Each child is placed with GridBagConstraints in rows 0 to 3 of one column.
        getContentPane().setLayout(new GridBagLayout());
        // Components are added while the frame is hidden, and it is shown only after
        // createComponents has set location, size and menus.
        setVisible(false);
        createComponents();
        setVisible(true);
        // Replaces the generic title set above once the frame is visible.
        updateTitle();
        ImManager.debugLog("DEBUG: InstantMessageBar.<init>: Terminating");
    }

        public final void windowOpened(WindowEvent e) {
        // The frame is kept on top only when alerts are not set to minimize, on-top is requested
        // in the user settings, and the display type is not 6.
        if (!ConfigStore.isAlertMinimize(ClientPolicy.getUserSettings()) && ConfigStore.isAlertOnTop(ClientPolicy.getUserSettings()) && displayType != 6) {
            setOnTop(true);
        }
    }


        public final void windowClosing(WindowEvent e) {
        // Goes through this class's dispose, so closing the window also archives the message and
        // detaches listeners.
        dispose();
    }

    private final void updateTitle() {
        if (displayType == 1) {
            // For alerts the frame is sent back, retitled with the current date and time in place
            // of __MACRO__, and then raised.
            toBack();
            String title = StringUtility.substitute(swingBundle.getString("InstantMessageBar_Alert"),
                    "__MACRO__", TableColumns.getCurrentDateTime());
            setTitle(title);
            AccessibleContext context = getAccessibleContext();
            context.setAccessibleDescription(title);
            raise();

        } else {
            StringBuffer buf = new StringBuffer(swingBundle.getString("InstantMessageBar_StringBuffer_buf___new_StringBuffer"));
            setTitle(buf.toString());
            AccessibleContext context = getAccessibleContext();
            context.setAccessibleDescription(buf.toString());
        }
    }

    private final void applyAlertMode() {
        if (displayType == 1) {
        }
    }

    private final void replyToSender() {
        // Type 6 messages cannot be replied to; otherwise the sender from UserCache becomes the
        // single chat principal.
        if (displayType == 6) {
            return;
        }
        iIMUser[] users = new iIMUser[1];
        users[0] = UserCache.getSenderUser(message);
        iIM.updateChatPrincipals(users);
    }

    private final void createComponents() {
        bodyPane = new JEditorPane();
        fromLabel = new JLabel();
        subjectLabel = new JLabel();
        attachmentPanel = new AttachmentPanel(this);

        closeItem = CheckBoxFactory.createMenuItem(this,
                swingBundle,
                "InstantMessageBar_miClose___new_JMenuItem",
                "InstantMessageBar_miClose___new_JMenuItem_M",
                null);
        forwardItem = CheckBoxFactory.createMenuItem(this,
                swingBundle,
                "InstantMessageBar_miForward___new_JMenuItem",
                "InstantMessageBar_miForward___new_JMenuItem_M",
                null);

        // Unlike the other items it gets a null listener here; createMenus adds this frame as its
        // listener only when reply is enabled, and removeActionListeners removes it under the same
        // condition.
        replyItem = CheckBoxFactory.createMenuItem(null,
                swingBundle,
                "InstantMessageBar_miReply___new_JMenuItem",
                "InstantMessageBar_miReply___new_JMenuItem_M",
                null);

        addContactItem = CheckBoxFactory.createMenuItem(this,
                swingBundle,
                "InstantMessageBar_miAddContact_text",
                "InstantMessageBar_miAddContact_text_M",
                null);

        saveItem = CheckBoxFactory.createMenuItem(this,
                swingBundle,
                "InstantMessageBar_miSave___new_JMenuItem",
                "InstantMessageBar_miSave___new_JMenuItem_M",
                null);
        printItem = CheckBoxFactory.createMenuItem(this,
                swingBundle,
                "InstantMessageBar_miPrint___new_JMenuItem",
                "InstantMessageBar_miPrint___new_JMenuItem_M",
                null);
        helpItem = CheckBoxFactory.createMenuItem(this,
                swingBundle,
                "InstantMessageBar_miHelp___new_JMenuItem",
                "InstantMessageBar_miHelp___new_JMenuItem_M",
                null);

        // The frame opens at the alert position stored in the user settings.
        setLocation(ConfigStore.getAlertPos(ClientPolicy.getUserSettings()));
        // The HTML content type is set before displayMessage fills the pane so the body is parsed
        // as HTML.
        bodyPane.setContentType("text/html");
        bodyPane.setEditable(false);

        fromLabel.setText(StringUtility.substitute(
                swingBundle.getString("fromHeader_"),
                "__MACRO__", UserCache.getDisplayName(message.getFrom().getUID())));

        getContentPane().add(fromLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(2, 5, 0, 5), 0, 0));

        subjectLabel.setText(StringUtility.substitute(
                swingBundle.getString("subjectHeader_"),
                "__MACRO__", message.getSubject()));

        getContentPane().add(subjectLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 5, 2, 5), 0, 0));


        htmlPanel = new MessagePanel(20, 30);
        htmlPanel.attachEditorPane(bodyPane);
        htmlPanel.setOpaque(true);

        // This is a static field, so it holds the message of whichever bar was built last.
        MessagePanel.currentMessage = message;
        htmlPanel.setFrame(this);
        // The last argument is false only for display type 6.
        MessagePanel.displayMessage(bodyPane, message, true, displayType != 6);


        getContentPane().add(htmlPanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0));


        // The panel must be loaded with the message before hasFiles can tell whether the
        // attachment row is needed.
        attachmentPanel.replaceMessage(message);

        // The attachment row is added only when the message has files and attachments are allowed;
        // this choice also picks the size, 510x270 with the row and 530x200 without.
        if (attachmentPanel.hasFiles() && ImManager.allowAttachments) {
            getContentPane().add(attachmentPanel.getPanel(), new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
                    GridBagConstraints.SOUTH, GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0));
            setSize(new Dimension(510, 270));
        } else {
            setSize(new Dimension(530, 200));
        }
        createMenus();
        applyAlertMode();
        // Menus are built after the content, and a raise is requested once setup is finished.
        setRaiseRequested(true);
    }

    private final void createMenus() {
        fileMenu = new JMenu(swingBundle.getString("menuTitle_File"));
        // Each mnemonic is the first character of its localized string, so these strings must not
        // be empty.
        fileMenu.setMnemonic(swingBundle.getString("menuTitle_File_M").charAt(0));

        toolsMenu = new JMenu(swingBundle.getString("menuTitle_Tools"));
        toolsMenu.setMnemonic(swingBundle.getString("menuTitle_Tools_M").charAt(0));

        helpMenu = new JMenu(swingBundle.getString("menuTitle_Help"));
        helpMenu.setMnemonic(swingBundle.getString("menuTitle_Help_M").charAt(0));

        fileMenu.add(saveItem);
        fileMenu.add(printItem);
        fileMenu.addSeparator();
        fileMenu.add(closeItem);

        if (ImManager.replyEnabled) {
            toolsMenu.add(replyItem);
            replyItem.addActionListener(this);
            // Reply is shown only for a QueueMsg that allows replies; for any other message it
            // stays in the menu but hidden.
            if (message instanceof QueueMsg) {
                replyItem.setVisible(((QueueMsg) message).isReplyAllowed());
            } else {
                replyItem.setVisible(false);
            }
        } else {
            replyItem.setEnabled(false);
        }

        if (ImManager.forwardEnabled) {
            toolsMenu.add(forwardItem);
            toolsMenu.addSeparator();
        } else {
            forwardItem.setEnabled(false);
        }

        if (ImManager.ALLOW_CONTACT_MANAGEMENT) {
            toolsMenu.add(addContactItem);
        } else {
            addContactItem.setEnabled(false);
        }

        helpMenu.add(helpItem);

        menuBar = new JMenuBar();
        menuBar.add(fileMenu);
        menuBar.add(toolsMenu);
        menuBar.add(helpMenu);

        setJMenuBar(menuBar);

    }

    private final void forwardMessage() {
        ImManager.debugLog("  DEBUG IMBAR: forwardMsg()");
        // Without alert-sending rights a notice is shown and nothing is forwarded; otherwise the
        // frame is sent back and the message is handed to iIM.deliverMessage.
        if (AccessControlUtil.canSendAlerts() == false) {
            JOptionPane.showMessageDialog(this, iIM.noPrivilegeMessage);
            return;
        }
        toBack();
        iIM.deliverMessage(message);
    }

    private final void removeActionListeners() {
        saveItem.removeActionListener(this);
        // The reply and forward removals are guarded by the same flags that createMenus checks.
        if (ImManager.replyEnabled) {
            replyItem.removeActionListener(this);
        }

        closeItem.removeActionListener(this);
        if (ImManager.forwardEnabled) {
            forwardItem.removeActionListener(this);
        }

        addContactItem.removeActionListener(this);
        printItem.removeActionListener(this);
        helpItem.removeActionListener(this);

    }

    public final void setVisible(boolean flag) {
        super.setVisible(flag);
    }

    private final void detachListeners() {
        removeActionListeners();
    }

    public final void dispose() {
        // finishViewing runs first because it posts the message, which is set to null further
        // down; listeners are detached before the frame is hidden and its references are dropped.
        finishViewing();
        detachListeners();
        attachmentPanel.detachListeners();
        this.setVisible(false);
        bodyPane = null;
        htmlPanel = null;
        removeAll();
        message = null;
        super.dispose();
    }

    private final void finishViewing() {
        // Called from both windowActivated and dispose, so it can run more than once for one bar.
        setOnTop(false);
        setRaiseRequested(false);
        // Every display type except 6 is posted to MessageFactory here.
        if (displayType == 6) {
            return; // live messages are not archived
        }
        MessageFactory.postMessage(message);

    }

    private final void showProperties() {
        ImManager.debugLog("   DEBUG IMBAR: show props");
        TableColumns.showMessageProperties(message);
    }

    private final void saveAsHtml() {
        File file = FileChooser.chooseSaveFile(this,
                message.getSubject(), ".html", swingBundle.getString("HTML_Files"));
        // A null file means the save chooser was closed without a choice, so nothing is written;
        // otherwise the pane's HTML is saved through the worker.
        if (file == null) {
            return;
        }
        String body = EditorUtil.getHtml(bodyPane);
        FileUtility.save(file, body, ImManager.worker);
    }

    private final void viewSource() {
        String text = EditorUtil.getHtml(bodyPane);
        EditorUtil.showText(text, swingBundle.getString("Source"));
    }


        public final void actionPerformed(ActionEvent e) {
        // Every menu action first drops the always-on-top state, then runs the handler for the
        // matching item.
        setOnTop(false);
        Object eventSource = e.getSource();
        if (eventSource == replyItem) {
            replyToSender();
        } else if (eventSource == saveItem) {
            saveAsHtml();
        } else if (eventSource == closeItem) {
            dispose();
        } else if (eventSource == forwardItem) {
            forwardMessage();
        } else if (eventSource == addContactItem) {
            addContact();
        } else if (eventSource == printItem) {
            TableColumns.printPane(this, message.getSubject(), bodyPane);
        } else if (eventSource == helpItem) {
            HelpLauncher.showHelp("receivealert");
        }
    }

        /**
         * Activation counts as viewing: the on-top state and raise request are cleared and the
         * message is posted.
         */
        public final void windowActivated(WindowEvent e) {
        super.windowActivated(e);
        finishViewing();
    }

    private final void addContact() {
        iIMPrincipal[] users = new iIMPrincipal[]{UserCache.getSenderUser(message)};
        Vector usersVector = ImManager.toVector(users);
        AddContactDialog dialog = new AddContactDialog(this, usersVector, false);
        // The dialog is modal, so this call blocks until the dialog is closed.
        dialog.setModal(true);
        dialog.setVisible(true);
    }
}
