/*
 * Shows the rooms the current user is subscribed to in a list, with a toolbar of manage, subscribe
 * and delete buttons under it. The constructor builds the layout, builds the list model and
 * renderer from the rooms RoomManager holds, and then fills the list; drag support on the list and
 * a drop target on the delete button are wired last. The panel is itself the listener for button
 * actions, list and button mouse events, and drag source events, so actionPerformed and
 * mouseClicked dispatch on the event source. Whether each button is shown depends on ImManager
 * policy flags and AccessControlUtil, and refreshRoomList checks them again on every refresh.
 */
package unnamed;

import com.meltatra.im.client.iIM;
import com.meltatra.im.net.Destination;
import com.meltatra.im.net.Room;
import com.meltatra.im.util.SafeResourceBundle;
import com.meltatra.im.util.StringUtility;
import com.sun.im.service.CollaborationException;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

public class RoomListPanel extends JPanel implements MouseListener, ActionListener, DragSourceListener, DragGestureListener {

    /**
     * Supplies the tooltips, action commands, mnemonics and messages used below.
     */
    static SafeResourceBundle resources = new SafeResourceBundle("com.meltatra.im.client.swing.communicator.communicator");
    private SearchResultListModel roomModel;
    private ContactCellRenderer roomRenderer;

    private RoomKeyListener keyHandler;

    Communicator parentFrame;

    /**
     * These messages are looked up once, when the class loads, not for each use.
     */
    public static final String checkUnsubscribeMsg = resources.getString("Check_unsubscribe");
    public static final String selectRoomFirstMsg = resources.getString("Please_select_a_room_first");
    public static final String noAccessMsg = resources.getString("You_do_not_have_access_to_that");

    /**
     * Holds the selection captured when a drag starts; the same array is handed to the
     * RoomTransferable.
     */
    private Object[] draggedRooms;

    JScrollPane scrollPane = new JScrollPane();
    JList roomList = new JList();
    JToolBar toolBar = new JToolBar();
    JButton subscribeButton = new JButton();
    JButton deleteButton = new JButton();
    JButton manageButton = new JButton();

    // Constructor
    public RoomListPanel(Communicator daddy) {
        // Order matters: buildLayout must configure the buttons before refreshRoomList toggles
        // their visibility, and initRoomModel must run before refreshRoomList, because
        // refreshRoomList skips reloading the list while roomModel is null.
        parentFrame = daddy;
        buildLayout();
        keyHandler = new RoomKeyListener(RoomListPanel.this);
        initRoomModel(); // set up data
        refreshRoomList();
        roomList.addKeyListener(keyHandler); // for space bar

        // Lets a copy or move drag start from the list; dragGestureRecognized below then starts
        // the transfer.
        DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(roomList, DnDConstants.ACTION_COPY_OR_MOVE, this);

        // Rooms dropped on the delete button are handled by a RoomDropListener that is given this
        // panel and the list.
        new DropTarget(deleteButton, new RoomDropListener(RoomListPanel.this, roomList));
    }

    private final void buildLayout() {
        // configure
        GridBagConstraints constraints;
        Insets buttonMargin = new Insets(0, 2, 0, 2);
        // An empty resource string is turned into null, so that Swing shows no tooltip at all
        // rather than an empty one.
        setToolTipText((resources.getString("RoomListPanel_toolTipText").length() == 0) ? null : resources.getString("RoomListPanel_toolTipText"));
        setLayout(new GridBagLayout());

        // scrollPane
        scrollPane.setOpaque(true);
        scrollPane.setToolTipText((resources.getString("JScrollPane1_toolTipText").length() == 0) ? null : resources.getString("JScrollPane1_toolTipText"));
        // The scroll pane sits in row 0 with weights of 1.0, so it takes all extra space; the
        // toolbar, added next at a relative row with zero weights, keeps its preferred size at the
        // bottom left.
        constraints = new GridBagConstraints(0, 0, // x, y
                        1, 1, // width, height
                        1.0, 1.0, // weightx, weighty
                        GridBagConstraints.NORTH, // anchor
                        GridBagConstraints.BOTH, // fill
                        new Insets(1, 2, 0, 2), // top, left, bottom, right
                        0, 0); // padx, pady
        add(scrollPane, constraints);

        // roomList
        roomList.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
        roomList.setToolTipText((resources.getString("lstRooms_toolTipText").length() == 0) ? null : resources.getString("lstRooms_toolTipText"));
        scrollPane.setViewportView(roomList);

        // toolBar
        toolBar.setFloatable(false);
        toolBar.setOrientation(SwingConstants.HORIZONTAL);
        constraints = new GridBagConstraints(0, GridBagConstraints.RELATIVE, // x, y
                        1, 1, // width, height
                        0.0, 0.0, // weightx, weighty
                        GridBagConstraints.SOUTHWEST, // anchor
                        GridBagConstraints.NONE, // fill
                        new Insets(0, 0, 0, 0), // top, left, bottom, right
                        0, 0); // padx, pady
        add(toolBar, constraints);

        // manageButton
        configureButton(manageButton, "btnManage_actionCommand", "btnManage_toolTipText", "btnManage_text_M", "/com/meltatra/im/client/images/im_manageconference.gif",
                        buttonMargin);
        // The manage button joins the toolbar only when the server-side room right and the
        // ALLOW_ROOM_MANAGEMENT policy both hold; otherwise it is configured but hidden.
        if (AccessControlUtil.canAddDeleteRooms() && ImManager.ALLOW_ROOM_MANAGEMENT)
            toolBar.add(manageButton);
        else
            manageButton.setVisible(false);
        // addButton
        configureButton(subscribeButton, "btnSubscribe_actionCommand", "btnSubscribe_toolTipText", "btnSubscribe_text_M",
                        "/com/meltatra/im/client/images/im_createconference.gif", buttonMargin);

        // deleteButton
        configureButton(deleteButton, "btnDelete_actionCommand", "btnDelete_toolTipText", "btnDelete_text_M", "/com/meltatra/im/client/images/delete.gif", buttonMargin);

        // Subscribe and delete are added to the toolbar only under ALLOW_ROOM_ACCESS;
        // refreshRoomList later sets their visibility from ALLOW_CONTACT_MANAGEMENT instead.
        if (ImManager.ALLOW_ROOM_ACCESS) {
            toolBar.add(subscribeButton);
            toolBar.add(deleteButton);
        } else {
            subscribeButton.setVisible(false);
            deleteButton.setVisible(false);
        }
        roomList.addMouseListener(this);
    }

    /**
     * Places the text centred under the icon and takes the mnemonic from the first character of
     * its resource string. The border starts unpainted, and mouseEntered and mouseExited toggle it
     * to give a hover effect. The panel is registered as both action and mouse listener on the
     * button.
     */
    private final void configureButton(JButton button, String actionCommandKey, String toolTipKey, String mnemonicKey, String icon, Insets margin) {
        // configure button
        button.setHorizontalTextPosition(SwingConstants.CENTER);
        button.setVerticalTextPosition(SwingConstants.BOTTOM);
        button.setVerticalAlignment(SwingConstants.BOTTOM);

        button.setActionCommand(resources.getString(actionCommandKey));
        String toolTip = resources.getString(toolTipKey);
        if ((toolTip != null) && (toolTip.length() > 0)) {
            button.setToolTipText(toolTip);
        }
        String mnemonic = resources.getString(mnemonicKey);
        if ((mnemonic != null) && (mnemonic.length() > 0)) {
            button.setMnemonic(mnemonic.charAt(0));
        }
        button.setIcon(IconLoader.loadIcon(icon, this));
        button.setBorderPainted(false);
        button.setMargin(margin);
        button.setFocusPainted(false);
        button.addActionListener(this);
        button.addMouseListener(this);
    }

    // operations
    // This code will run when a drag has been initiated

    public final void dragGestureRecognized(DragGestureEvent dge) {
        // With the list in single selection mode, this array holds at most one room.
        draggedRooms = roomList.getSelectedValues();
        // Passing a null cursor lets the drag system choose its default drag cursor; this panel
        // receives the drag source callbacks below.
        dge.startDrag(null, new RoomTransferable(draggedRooms), this);
    }

    /**
     * The drag source callbacks are required by DragSourceListener but need no action here.
     */
    public final void dragEnter(DragSourceDragEvent dsde) {
    }

    public final void dragOver(DragSourceDragEvent dsde) {
    }

    public final void dragExit(DragSourceEvent dse) {
    }

    public final void dropActionChanged(DragSourceDragEvent dsde) {
    }

    public final void dragDropEnd(DragSourceDropEvent dsde) {
    }

    /**
     * Reapplies the font size and colour from the current user settings, then refreshes the list
     * so that the cells are rendered again with them.
     */
    public final void reloadSettings() {
        roomRenderer.setFontSize(ConfigStore.getCommFontSize(ClientPolicy.getUserSettings()));
        roomRenderer.setFontColor(ConfigStore.getCommFontColor(ClientPolicy.getUserSettings()));

        // now reload room display data, to kick off rendering
        refreshRoomList();
    }

    private final void setToolBarVisible(boolean b) {
        toolBar.setVisible(b);
    }

    /**
     * Detaches the list key and mouse listeners and the button action listeners added during
     * construction.
     */
    public final void removeListeners() {
        roomList.removeKeyListener(keyHandler);
        manageButton.removeActionListener(this);
        subscribeButton.removeActionListener(this);
        deleteButton.removeActionListener(this);
        roomList.removeMouseListener(this);
    }

    /**
     * The model is filled from RoomManager's rooms vector after StringUtility.sort, and the
     * renderer is bound to that same model.
     */
    private final void initRoomModel() {
        // populate the room list model from list of rooms currently in memory
        roomModel = new SearchResultListModel(roomList, StringUtility.sort(StringUtility.sort(RoomManager.getRoomsVector())), true);

        roomRenderer = new ContactCellRenderer(roomModel);
        roomRenderer.setFontSize(ConfigStore.getCommFontSize(ClientPolicy.getUserSettings()));
        roomRenderer.setFontColor(ConfigStore.getCommFontColor(ClientPolicy.getUserSettings()));

        // set up display code, size
        roomList.setCellRenderer(roomRenderer);
        roomList.setModel(roomModel);
        roomList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    // Get the list of rooms and refresh the roomModel appropriately

    public final void refreshRoomList() {
        // Logs each refresh, then sets button visibility from the current policy flags before
        // reloading any data.
        ImManager.debugLog("** Refresh Room List");
        // have we got subscribe/unsubscribe rights
        if (ImManager.ALLOW_CONTACT_MANAGEMENT) {
            subscribeButton.setVisible(true);
            deleteButton.setVisible(true);
        } else {
            subscribeButton.setVisible(false);
            deleteButton.setVisible(false);
        }

        // have we got manage rights?
        if (AccessControlUtil.canAddDeleteRooms() && ImManager.ALLOW_ROOM_MANAGEMENT) {
            manageButton.setVisible(true);
        } else {
            manageButton.setVisible(false);
        }

        if (roomModel != null) {
            // iIM.clearBuddyList is called before the rooms are read again.
            iIM.clearBuddyList();

            Vector rooms = RoomManager.getRoomsVector();
            for (int i = 0; i < rooms.size(); i++) {
                Room r = (Room) rooms.elementAt(i);

                // This loop only logs each room's showuserlist property; it does not change which
                // rooms are listed.
                ImManager.debugLog("RoomListPanel/refresh. Room : " + r.getUID() + " SHOW_USER_LIST:  " + ((Destination) r).getProperty("showuserlist"));

            }

            // Replaces the model's items with the sorted rooms vector.
            roomModel.setItems(StringUtility.sort(StringUtility.sort(rooms)));
        }
    }

    /**
     * Compares rooms by UID with case-sensitive equals, then selects and scrolls to the first
     * match. If no room matches, the selection stays as it was, but the list is still repainted.
     */
    public final void selectRoom(Room selRoom) {
        for (int i = 0; i < roomModel.getSize(); i++) {

            Room roomAtPos = (Room) roomModel.getElementAt(i);
            if (roomAtPos.getUID().equals(selRoom.getUID())) {
                roomList.setSelectedIndex(i);
                roomList.ensureIndexIsVisible(i);
                break;
            }

        }
        roomList.repaint();
    }

    public final boolean hasNoSelection() {
        return roomList.isSelectionEmpty();
    }

    /**
     * An empty selection shows a prompt; a null selected value returns quietly.
     */
    public final void openSelectedRoom() {
        if (roomList.isSelectionEmpty()) {
            JOptionPane.showMessageDialog(this, resources.getString("First_Select_a_Room"));
            return;
        }
        Room selectedRoom = (Room) roomList.getSelectedValue();
         if(selectedRoom == null){
            return;
        }
        iIM.updateChatRoom(selectedRoom);

    }

    /**
     * Unsubscribe the selected room from this user.
     */
    public final void unsubscribeSelectedRoom() {
        // The prompt is parented on the frame, not on this panel.
        if (roomList.isSelectionEmpty()) {
            JOptionPane.showMessageDialog(parentFrame, selectRoomFirstMsg);
            return;
        }

        if (roomList.getSelectedIndex() < 0) {
            return;
        }

        // A failed unsubscribe is only logged; the buddy list and room list are refreshed anyway
        // and the selection is cleared, so the list shows whatever RoomManager holds afterwards.
        Room todel = (Room) roomList.getSelectedValue();
        try {
            RoomManager.unsubscribe(ClientPolicy.getCurrentUser(), todel);
        } catch (CollaborationException ce) {
            ce.printStackTrace();
            System.out.println("unsubscribeSelectedRoom: " + ce.getMessage());
        }

        iIM.refreshBuddyList();
        roomList.getSelectionModel().clearSelection();
        refreshRoomList();
    }

    /**
     * Ask for a new room and create it on the server.
     */
    protected final void createRoom() {
        // Check access right
        if (!AccessControlUtil.canAddDeleteRooms()) {
            // The privilege check comes before the dialog, so users without the right never see
            // it.
            JOptionPane.showMessageDialog(this, iIM.noPrivilegeMessage);
            return;
        }
        String name = null;

        AddDestinationDialog dialog = new AddDestinationDialog(parentFrame, 2);
        if (dialog.isConfirmed()) {
            name = dialog.getDestinationName();
            // An empty name does nothing. Otherwise the sanitized name and the dialog's access
            // settings go to iIM.isBuddyPresent, and then the rooms are reloaded from the server
            // before the list refreshes.
            if (!name.equals("")) {
                iIM.isBuddyPresent(ImManager.sanitizeFileName(dialog.getDestinationName()), dialog.getAccess(), dialog.getAccessLevel(), dialog.isAccessChecked());
                RoomManager.refreshFromServer();
                refreshRoomList();
            }
        }
    }

    // ActionListener methods
    public final void actionPerformed(ActionEvent e) {
        // Dispatches on the identity of the source component. Manage passes the selected room when
        // there is one, and otherwise only changes the main window state.
        Object source = e.getSource();
        if (source == manageButton) {
            if (roomList.getSelectedIndex() != -1) {
                iIM.setMainWindowRoom(2, (Room) roomList.getSelectedValue());
            } else {
                iIM.setMainWindowState(2);
            }
        } else if (source == subscribeButton) {
            new AddRoomDialog(parentFrame, false);
        } else if (source == deleteButton) {
            unsubscribeSelectedRoom();
        }
    }

    // MouseListener methods
    public final void mouseClicked(MouseEvent e) {
        // Any click hides the parent's context menu. A click on an empty list shows the
        // empty-conferences message, and a click count above one opens the selected room; the
        // buttons report here too, so their double clicks also reach openSelectedRoom.
        parentFrame.hideContextMenu();
        if ((e.getSource() == roomList) && (roomModel.getSize() == 0)) {
            parentFrame.showEmptyConferencesMessage(this);
        }
        // double clicking
        if (e.getClickCount() > 1) {
            openSelectedRoom();
        }

    } // mouseClicked

    public final void mousePressed(MouseEvent me) {
    }

    public final void mouseReleased(MouseEvent me) {
    }

    public final void handleMouseMove(MouseEvent e) {
    }

    public final void mouseEntered(MouseEvent e) {

        // Paints the border of the button under the pointer; mouseExited removes it again.
        if (e.getSource() == manageButton)
            manageButton.setBorderPainted(true);
        else if (e.getSource() == deleteButton)
            deleteButton.setBorderPainted(true);
        else if (e.getSource() == subscribeButton)
            subscribeButton.setBorderPainted(true);

    }

    public final void mouseExited(MouseEvent e) {

        if (e.getSource() == manageButton)
            manageButton.setBorderPainted(false);
        else if (e.getSource() == deleteButton)
            deleteButton.setBorderPainted(false);
        else if (e.getSource() == subscribeButton)
            subscribeButton.setBorderPainted(false);

    }

    /**
     * requestFocus does not grant focus immediately, so the returned value shows the focus state
     * at the moment of return.
     */
    public final boolean requestDefaultFocus() {
        roomList.requestFocus();
        return roomList.hasFocus();
	}

}
