/*
 * Shows the contacts as a scrollable list backed by a BuddyListModel, with a right-click menu
 * whose items depend on ImManager feature flags. Mouse and menu events go to the RoomView
 * controller: a double-click or the chat item calls sendRoomAction, the alert item calls
 * sendStatusMessage, and the add-contact item calls showRecipientsDialog. Message and status
 * updates go through the model, and the model is refreshed after each type change. The list has
 * two mouse listeners, the controller (added in init) and this panel (added in the constructor),
 * so both see every click.
 */
package unnamed;

import com.meltatra.im.util.SafeResourceBundle;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Contacts panel display
 */
public class ContactListPanel extends BasePanel implements ActionListener, MouseListener {
    static SafeResourceBundle bundle = ChatManager.chatBundle;

    private JList list;

    private BuddyListModel model;
    private RoomView controller;

    private ContextMenu popupMenu;
    private JMenuItem chatItem;
    private JMenuItem alertItem;
    private JMenuItem addContactItem;
    JScrollPane scrollPane = new JScrollPane();

    /**
     * init runs before the controller field is set, so init must use its parameter rather than the
     * field.
     */
    public ContactListPanel(RoomView controller) {
        super();
        init(controller);
        this.controller = controller;
        list.addMouseListener(this);
    }

    private void init(RoomView controller) {
        list = new JList();
        setLayout(new BorderLayout());
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        scrollPane.setOpaque(true);
        add("Center", scrollPane);
        scrollPane.setViewportView(list);

        // Create popup menu
        popupMenu = new ContextMenu();
        // Each menu item is created only when its flag is set, so unset items stay null;
        // actionPerformed compares the event source by identity, so a null item can never match.
        if (ImManager.ALLOW_CHAT) {
            chatItem = new JMenuItem(bundle.getString("Side_Chat"));
            popupMenu.add(chatItem);
            chatItem.addActionListener(this);
        }
        if (ImManager.alertsEnabled) {
            alertItem = new JMenuItem(bundle.getString("Send_Alert"));
            popupMenu.add(alertItem);
            alertItem.addActionListener(this);
        }
        if (ImManager.contactsEnabled) {
            addContactItem = new JMenuItem(bundle.getString("Add_to_Contact_List"));
            popupMenu.add(addContactItem);
            addContactItem.addActionListener(this);
        }
        // The renderer gets the same model as the list. The first refresh runs only after the
        // list, model and renderer are all wired together.
        model = new BuddyListModel(list);
        list.setModel(model);
        list.addMouseListener(controller);
        BuddyListRenderer renderer = new BuddyListRenderer(model);
        list.setCellRenderer(renderer);
        model.refresh();
    }

    /**
     * Check for selection in uid list.
     *
     * @return true if one or more items are selected
     */
    public final boolean hasSelection() {
        // JList returns -1 when no row is selected, so this is true when at least one row is
        // selected.
        return list.getSelectedIndex() != -1;
    }

    public final void clearSelection() {
    }

    public final void setModel(BuddyListModel model) {
    }

    /**
     * Get data model
     */
    public final BuddyListModel getModel() {
        return model;
    }

    public final boolean containsUser(String uid) {
        return model.containsId(uid);
    }

    /**
     * Received messages use type code 2 and sent messages use 3. addMessage passes the same code
     * on as the entry's status.
     */
    public final void addReceived(String uid, String message) {
        addMessage(uid, message, 2);
    }

    public final void addSent(String uid, String message) {
        addMessage(uid, message, 3);
    }

    /**
     * The entry is added first and its type set afterwards; setStatus then refreshes the model, so
     * each message triggers one refresh.
     */
    public final void addMessage(String uid, String message, int type) {
        model.addEntry(uid, message, type);
        setStatus(uid, type);
    }

    public final void setTyping(String uid, boolean typing) {
        model.removeEntry(uid, typing);
    }

    public final void setStatus(String uid, int status) {
        model.setType(uid, status);
        model.refresh();
    }

    /**
     * Get uid of selected items.
     *
     * @return array of selected items or zero-length array if none are selected
     */
    public final String[] getSelectedUsers() {
        // getSelectedIndices returns the indices in ascending order, or an empty array when
        // nothing is selected. For example, selected rows {0, 3} give the ids of rows 0 and 3 in
        // that order.
        int[] selections = list.getSelectedIndices();
        String[] users = new String[selections.length];

        for (int element = 0; element < selections.length; element++)
            users[element] = model.getId(selections[element]);
        return users;
    }

    /**
     * Get uid all of items regardless of selection.
     *
     * @return array of all items
     */
    public final String[] getAllUsers() {
        return model.getIds();
    }

    // ///////////////////////////////////////
    // MouseListener
    // ///////////////////////////////////////

    public final void mouseClicked(MouseEvent e) {
        // Only clicks with a count above 1 act here. Single clicks reach the controller only
        // through its own listener on the list.
        if (e.getClickCount() > 1) {
            controller.sendRoomAction();
        }
    }

    public final void mousePressed(MouseEvent evt) {
    }

    public final void mouseReleased(MouseEvent evt) {

        // Display context menu
        if (SwingUtilities.isRightMouseButton(evt) || evt.isPopupTrigger()) {
            // The menu opens on release, for the right button or the platform's popup trigger, and
            // only when at least one item flag is on, so it is never shown empty.
            if (ImManager.ALLOW_CHAT || ImManager.alertsEnabled || ImManager.contactsEnabled) {
                // Pop at the mouse cursor
                popupMenu.showAt(evt.getComponent(), new Point(evt.getX(), evt.getY()));
            }
        }
    }

    public final void mouseEntered(MouseEvent evt) {
    }

    public final void mouseExited(MouseEvent evt) {
    }

    public final void actionPerformed(ActionEvent evt) {

        Object source = evt.getSource();
        // Sources are matched by reference against the three menu items; any other source is
        // ignored.
        if (source == chatItem) {
            controller.sendRoomAction();
        } else if (source == alertItem) {
            controller.sendStatusMessage();
        } else if (source == addContactItem) {
            controller.showRecipientsDialog();
        }
    }
}
