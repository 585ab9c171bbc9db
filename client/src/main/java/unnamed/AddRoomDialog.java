/*
 * A modal Swing dialog in which the user searches for chat rooms by name, gathers the hits into a
 * list and subscribes to all of them on OK. Search validates the text, wraps it in wildcards for
 * the chosen match mode and queues a SearchRunnable on ImManager.worker. Browse queues the same
 * runnable with the pattern "*". searchRooms queries RoomManager and merges new rooms into the
 * rooms vector by UID, asking through a MatchesDialog when there are several hits. The static
 * searchInProgress flag is shared by every instance and blocks a second search until searchRooms
 * or setSearching clears it.
 */
package unnamed;

import com.meltatra.im.net.Room;
import com.meltatra.im.util.SafeResourceBundle;
import com.meltatra.im.util.StringUtility;
import com.sun.im.service.CollaborationException;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;

/**
 * The dialog registers itself as the action listener of its search, browse and remove buttons and
 * as the item listener of the search field combo, and removeListeners undoes those registrations.
 */
public class AddRoomDialog extends OwnedDialog implements ActionListener, ItemListener
{

    /**
     * Every label, mnemonic and message in the dialog is looked up by key in this one bundle,
     * which all instances share.
     */
    static SafeResourceBundle resourceBundle = new SafeResourceBundle("com.meltatra.im.client.swing.dialogs.dialogs");
    private Frame parentFrame;
    /**
     * rooms holds the collected rooms. The list model, getRooms, getSelectedRooms and the remove
     * handler all read it, and setRoomsAndGroup replaces it outright.
     */
    private Vector rooms = new Vector(20);
    private String[] groupNames = null;
    private SearchResultListModel roomListModel;
    private ContactCellRenderer roomCellRenderer;
    /**
     * searchInProgress is static, so a search running from any AddRoomDialog blocks performSearch
     * in every other instance.
     */
    private static boolean searchInProgress = false;
    /**
     * searchRooms resets this to false at the start of each search and reads it to choose the
     * label texts for the matches dialog.
     */
    private boolean partialResults = false;
    private RoomListPanel subscriptionService;
    private boolean multiSelect = false;
    JPanel searchPanel = new JPanel();
    JComboBox searchFieldCombo = new JComboBox();
    JLabel searchByLabel = new JLabel();
    public SearchTextField searchField = new SearchTextField();
    JLabel searchOptionsLabel = new JLabel();
    JButton searchButton = new JButton();
    JButton browseButton = new JButton();
    JComboBox searchOptionsCombo = new JComboBox();
    JPanel listPanel = new JPanel();
    JLabel addListLabel = new JLabel();
    JPanel listButtonPanel = new JPanel();
    JLabel resultLabel = new JLabel();
    JScrollPane listScrollPane = new JScrollPane();
    JList roomList = new JList();
    JButton removeButton = new JButton();
    JPanel buttonPanel = new JPanel();
    JLabel groupLabel;
    JComboBox groupCombo = new JComboBox();
    ButtonBar statusBar;

    /**
     * The components are built first, then the dialog is made visible and modal, and focus is
     * requested for the search field last.
     */
    public AddRoomDialog(Frame frame, boolean flag)
    {
        super(frame);
        ImManager.debugLog("DEBUG: AddRoomDialog.<init>");
        parentFrame = frame;
        // The room panel fetched here is refreshed after each subscription in subscribeRooms.
        subscriptionService = Communicator.getRoomPanel();
        multiSelect = flag;
        initComponents();
        setVisible(true);
        setModal(true);
        searchField.requestDefaultFocus();
    }

    private final void initComponents()
    {
        // actionPerformed matches the action commands "ok", "cancel" and "help" from this bar
        // against the buttons requested here.
        statusBar = new ButtonBar(this, ButtonBar.OK | ButtonBar.CANCEL | ButtonBar.HELP);
        statusBar.setDefaultButton(ButtonBar.OK | ButtonBar.CANCEL);
        String s = resourceBundle.getString("AddRoomDialog_title");
        setTitle(s);
        getAccessibleContext().setAccessibleDescription(s);
        getContentPane().setLayout(new GridBagLayout());
        setSize(439, 525);
        setVisible(false);
        searchPanel.setLayout(new GridBagLayout());
        getContentPane().add(searchPanel, new GridBagConstraints(0, 0, 0, 1, 1.0D, 1.0D, 10, 1, new Insets(2, 0, 2, 0), 0, 0));
        searchByLabel.setText(resourceBundle.getString("US_search_by"));
        searchByLabel.setLabelFor(searchField);
        String s1 = resourceBundle.getString("US_search_by_M");
        // A mnemonic is set only when its bundle key yields non-empty text.
        if(s1 != null && s1.length() > 0)
            searchByLabel.setDisplayedMnemonic(s1.charAt(0));
        searchPanel.add(searchByLabel, new GridBagConstraints(-1, 1, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(2, 6, 2, 6), 0, 0));
        // A gridx of -1 (RELATIVE) places each component after the one before it. A gridwidth of 0
        // (REMAINDER) ends the row, so the label and the field share row 1.
        searchPanel.add(searchField, new GridBagConstraints(-1, 1, 0, 1, 1.0D, 0.0D, 17, 1, new Insets(2, 6, 2, 6), 40, 0));
        searchOptionsLabel.setText(resourceBundle.getString("US_search_options"));
        searchOptionsLabel.setLabelFor(searchOptionsCombo);
        String s2 = resourceBundle.getString("US_search_options_M");
        if(s2 != null && s2.length() > 0)
            searchOptionsLabel.setDisplayedMnemonic(s2.charAt(0));
        searchPanel.add(searchOptionsLabel, new GridBagConstraints(-1, 2, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(2, 6, 2, 6), 0, 0));
        searchPanel.add(searchOptionsCombo, new GridBagConstraints(-1, 2, 1, 1, 0.5D, 0.0D, 17, 1, new Insets(2, 6, 2, 6), 0, 0));
        searchButton.setText(resourceBundle.getString("US_search"));
        searchButton.setMnemonic(resourceBundle.getString("US_search_M").charAt(0));
        getRootPane().setDefaultButton(searchButton);
        searchPanel.add(searchButton, new GridBagConstraints(-1, 2, 0, 1, 1.0D, 0.0D, 17, 1, new Insets(2, 6, 2, 6), 0, 0));
        JComponent jcomponent = new JSeparator();
        jcomponent.setPreferredSize(new Dimension(0, 2));
        jcomponent.setMinimumSize(new Dimension(0, 2));
        searchPanel.add(jcomponent, new GridBagConstraints(0, 3, 0, 1, 1.0D, 1.0D, 10, 2, new Insets(2, 1, 2, 1), 0, 0));
        // When CheckBoxFactory.sameMnemonic reports a match for the two keys, the label is created
        // with a null mnemonic key, which leaves the letter to the browse button.
        String s3 = "AddRoomDialog_browse_label_M";
        if(CheckBoxFactory.sameMnemonic(resourceBundle, s3, "AddRoomDialog_btnBrowse_M"))
            s3 = null;
        JLabel jlabel = CheckBoxFactory.createLabel(resourceBundle, "AddRoomDialog_browse_label", s3, browseButton);
        searchPanel.add(jlabel, new GridBagConstraints(0, 4, 1, 1, 1.0D, 0.0D, 17, 1, new Insets(2, 6, 2, 6), 0, 0));
        browseButton.setText(resourceBundle.getString("AddRoomDialog_btnBrowse"));
        String s4 = resourceBundle.getString("AddRoomDialog_btnBrowse_M");
        if(s4 != null && s4.length() > 0)
            browseButton.setMnemonic(s4.charAt(0));
        searchPanel.add(browseButton, new GridBagConstraints(1, 4, 1, 1, 1.0D, 0.0D, 17, 1, new Insets(2, 6, 2, 6), 0, 0));
        JComponent jcomponent1 = new JSeparator();
        jcomponent1.setPreferredSize(new Dimension(0, 2));
        jcomponent1.setMinimumSize(new Dimension(0, 2));
        searchPanel.add(jcomponent1, new GridBagConstraints(0, -1, 0, 1, 1.0D, 1.0D, 11, 2, new Insets(2, 1, 2, 1), 0, 0));
        listPanel.setLayout(new GridBagLayout());
        getContentPane().add(listPanel, new GridBagConstraints(0, 1, 2, 2, 1.0D, 1.0D, 10, 1, new Insets(2, 0, 2, 0), 0, 0));
        addListLabel.setText(resourceBundle.getString("AddRoomDialog_addList"));
        listPanel.add(addListLabel, new GridBagConstraints(0, 0, 1, 1, 1.0D, 0.0D, 18, 1, new Insets(0, 5, 0, 5), 0, 0));
        listButtonPanel.setLayout(new GridBagLayout());
        listPanel.add(listButtonPanel, new GridBagConstraints(0, 1, 2, 2, 1.0D, 1.0D, 18, 1, new Insets(0, 5, 0, 5), 0, 0));
        // The internal padding of 260 by 240 gives the room list a sizeable minimum area inside
        // the grid.
        listButtonPanel.add(listScrollPane, new GridBagConstraints(0, 0, 1, 2, 1.0D, 1.0D, 10, 1, new Insets(2, 0, 0, 0), 260, 240));
        listScrollPane.setViewportView(roomList);
        removeButton.setText(resourceBundle.getString("AddRoomDialog_btnRemove"));
        removeButton.setMnemonic(resourceBundle.getString("AddRoomDialog_btnRemove_M").charAt(0));
        // The top inset of 120 moves the remove button down beside the middle of the list instead
        // of its top.
        listButtonPanel.add(removeButton, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(120, 12, 0, 24), 3, -1));
        // FlowLayout alignment 3 is LEADING.
        buttonPanel.setLayout(new FlowLayout(3));
        getContentPane().add(buttonPanel, new GridBagConstraints(0, 4, 5, 1, 1.0D, 0.0D, 10, 1, new Insets(2, 0, 5, 0), 0, 0));
        getContentPane().add(statusBar, new GridBagConstraints(0, 5, 5, 1, 1.0D, 0.0D, 15, 1, new Insets(0, 0, 0, 0), 0, 0));
        // The dialog is offset 100 pixels right and down from the parent and pulled back so that a
        // 450 by 454 area plus a 100 pixel margin fits on screen. Example: on a screen 1280 wide
        // with the parent at x 900, 900 + 100 + 450 = 1450 exceeds 1280, so x becomes 1280 - 450 -
        // 100 = 730.
        Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
        int i;
        if((double)(parentFrame.getX() + 100 + 450) > dimension.getWidth())
            i = (int)dimension.getWidth() - 450 - 100;
        else
            i = parentFrame.getX() + 100;
        int j;
        if((double)(parentFrame.getY() + 100 + 454) > dimension.getHeight())
            j = (int)dimension.getHeight() - 454 - 100;
        else
            j = parentFrame.getY() + 100;
        setLocation(i, j);
        searchButton.addActionListener(this);
        removeButton.addActionListener(this);
        browseButton.addActionListener(this);
        // With request focus disabled, clicking these buttons does not take keyboard focus away
        // from the search field.
        searchButton.setRequestFocusEnabled(false);
        removeButton.setRequestFocusEnabled(false);
        browseButton.setRequestFocusEnabled(false);
        // The item listener is added only after index 0 is selected, so this first selection fires
        // no event and the options combo stays enabled.
        searchFieldCombo.addItem(resourceBundle.getString("AddRoom_cmbName"));
        searchFieldCombo.setSelectedIndex(0);
        searchFieldCombo.addItemListener(this);
        searchOptionsCombo.setEnabled(true);
        searchOptionsCombo.addItem(resourceBundle.getString("AddRoomDialog_cmbContains"));
        searchOptionsCombo.addItem(resourceBundle.getString("AddRoomDialog_cmbStarts"));
        searchOptionsCombo.addItem(resourceBundle.getString("AddRoomDialog_cmbEnds"));
        // This forces the match-option list to open in a heavyweight popup window.
        searchOptionsCombo.setLightWeightPopupEnabled(false);
        roomListModel = new SearchResultListModel(roomList, rooms, true, true, false);
        roomCellRenderer = new ContactCellRenderer(roomListModel);
        roomList.setCellRenderer(roomCellRenderer);
        roomList.setModel(roomListModel);
        ImManager.debugLog("AddRoomDialog.initComponents(): before calling refresh()");
        // refreshGroups also clears rooms and pushes the empty vector into roomListModel, so it
        // must run after the model is created above.
        refreshGroups();
    }

    /**
     * Index 0 disables the match options. With the single entry added in initComponents, any event
     * that reaches here leaves them disabled.
     */
    public final void itemStateChanged(ItemEvent itemevent)
    {
        if(searchFieldCombo.getSelectedIndex() == 0)
            searchOptionsCombo.setEnabled(false);
        else
            searchOptionsCombo.setEnabled(true);
    }

    /**
     * Reloads the group combo from BuddyGroups and preselects the parent Communicator's selected
     * group, falling back to the first group when nothing ends up selected. As a side effect it
     * empties the collected room list.
     */
    public final void refreshGroups()
    {
        groupCombo.removeAllItems();
        String as[] = BuddyGroups.getGroupNames();
        ImManager.debugLog((new StringBuffer()).append("AddRoomDialog.refresh(): buddyListGroups.length: ").append(as.length).toString());
        for(int i = 0; i < as.length; i++)
            groupCombo.addItem(as[i]);

        if(parentFrame instanceof Communicator)
            groupCombo.setSelectedItem(((Communicator)parentFrame).getSelectedGroup());
        if(groupCombo.getSelectedIndex() == -1 && groupCombo.getItemCount() > 0)
            groupCombo.setSelectedIndex(0);
        rooms.removeAllElements();
        roomListModel.setItems(rooms);
    }

    /**
     * The combo is revalidated after each change so its layout follows the new item list.
     */
    public final void addGroup(String s)
    {
        groupCombo.addItem(s);
        groupCombo.revalidate();
    }

    public final void removeGroup(String s)
    {
        groupCombo.removeItem(s);
        groupCombo.revalidate();
    }

    /**
     * Preloads the search text, the room list and the group. After refreshGroups the combo is
     * rebuilt to find the index of s1; a name that is absent leaves index 0. Example: with groups
     * [A, B, C] and s1 "C", the index is 2. At least one group name is needed, because
     * setSelectedIndex(0) on an empty combo throws IllegalArgumentException.
     */
    public final void setRoomsAndGroup(String s, Room aroom[], String s1)
    {
        int i = 0;
        refreshGroups();
        searchField.setText(s);
        groupCombo.removeAllItems();
        String as[] = BuddyGroups.getGroupNames();
        for(int j = 0; j < as.length; j++)
        {
            if(as[j].equals(s1))
                i = j;
            groupCombo.addItem(as[j]);
        }

        // rooms is replaced by the vector built from the array, and the model shows a sorted copy.
        rooms = ImManager.toVector(aroom);
        roomListModel.setItems(StringUtility.sort(rooms));
        groupCombo.setSelectedIndex(i);
    }

    /**
     * Because this returns false, performSearch always enforces the minimum length and applies
     * wildcards, and the runnables receive false.
     */
    public final boolean isRawSearch()
    {
        return false;
    }

    /**
     * Rejects blank text, then text shorter than the configured minimum. If checks pass and no
     * search is running, it queues the wildcard pattern for a background search.
     */
    public final void performSearch()
    {
        if(searchField.getText().equals(""))
        {
            JOptionPane.showMessageDialog(this, resourceBundle.getString("Enter_a_String_to_search_for"), resourceBundle.getString("Search_Message_Title"), 1);
            return;
        }
        if(!isRawSearch())
        {
            // The minimum length defaults to 3 and keeps that value when the bundle entry is
            // missing or does not parse as an integer.
            int i = 3;
            String s = resourceBundle.getString("Minimum_search_length");
            if(s != null)
                try
                {
                    i = (new Integer(s)).intValue();
                }
                catch(Exception exception1) { }
            int k;
            try
            {
                // Length is counted in UTF-8 bytes, so non-ASCII text reaches the minimum sooner.
                // "é" is 2 bytes, while "日" alone is 3 and passes a minimum of 3. If encoding
                // fails, the character count is used instead.
                k = searchField.getText().getBytes("UTF-8").length;
            }
            catch(Exception exception)
            {
                k = searchField.getText().length();
                System.out.println(exception);
            }
            if(k < i)
            {
                // The minimum is written into the message in place of "__MACRO__".
                JOptionPane.showMessageDialog(this, StringUtility.substitute(resourceBundle.getString("Enter_at_least_num"), "__MACRO__", Integer.toString(i)), resourceBundle.getString("Search_Message_Title"), 1);
                return;
            }
        }
        // The buttons are disabled before the flag is checked, and searchRooms re-enables them
        // when it finishes.
        searchButton.setEnabled(false);
        browseButton.setEnabled(false);
        if(searchInProgress)
            return;
        searchInProgress = true;
        resultLabel.setText(resourceBundle.getString("lblResult_text"));
        String s1 = searchField.getText();
        // Add wildcards according to the selected match option (contains, starts with, ends with)
        if(!isRawSearch())
            switch(searchOptionsCombo.getSelectedIndex())
            {
            // Example: the text "lob" becomes "*lob*" for contains, "lob*" for starts with and
            // "*lob" for ends with. Any other index leaves the text unwrapped.
            case 0:
                s1 = (new StringBuffer()).append("*").append(s1).append("*").toString();
                break;

            case 1:
                s1 = (new StringBuffer()).append(s1).append("*").toString();
                break;

            case 2:
                s1 = (new StringBuffer()).append("*").append(s1).toString();
                break;
            }
        // The search is queued on ImManager.worker instead of running inline in this handler.
        ImManager.worker.addRunnable(new SearchRunnable(this, "", s1, isRawSearch()));
    }

    /**
     * A null or empty result only shows a message. Otherwise existing UIDs are collected to skip
     * duplicates. A single hit is added directly and the field is cleared for the next entry,
     * while several hits go through a MatchesDialog. The list is then re-sorted, and in every case
     * the flag is cleared and the buttons are re-enabled at the end.
     */
    private final void searchRooms(String s, String s1, boolean flag)
    {
        partialResults = false;
        ImManager.debugLog((new StringBuffer()).append("_srch, text is: ").append(s1).toString());
        Room aroom[] = RoomManager.searchRooms(s1);
        if(aroom != null && aroom.length != 0)
        {
            if(aroom != null)
            {
                Vector vector1 = new Vector(20);
                for(int i = 0; i < rooms.size(); i++)
                    vector1.addElement(((Room)rooms.elementAt(i)).getUID());

                if(aroom.length == 1)
                {
                    if(!vector1.contains(aroom[0].getUID()))
                    {
                        vector1.addElement(aroom[0].getUID());
                        rooms.addElement(aroom[0]);
                    }
                    searchField.setText("");
                    searchField.requestFocus();
                    searchField.setCaretPosition(0);
                } else
                if(aroom.length > 1)
                {
                    String s2;
                    String s3;
                    if(partialResults)
                    {
                        // The match count replaces "__MACRO__" in the heading text.
                        s2 = StringUtility.substitute(resourceBundle.getString("AddRoomDialog_lblTxt1"), "__MACRO__", Integer.toString(aroom.length));
                        s3 = resourceBundle.getString("AddRoomDialog_lblTxt2");
                    } else
                    {
                        s2 = StringUtility.substitute(resourceBundle.getString("AddRoomDialog_total_rooms"), "__MACRO__", Integer.toString(aroom.length));
                        s3 = resourceBundle.getString("RoomSearchResults_lblTxt3");
                    }
                    MatchesDialog roomchoicedialog = new MatchesDialog(parentFrame, ImManager.toVector(aroom), false, s2, s3);
                    roomchoicedialog.setModal(true);
                    // Because the matches dialog is modal, getChosenRooms is read only after the
                    // user has closed it.
                    roomchoicedialog.setVisible(true);
                    Room aroom1[] = roomchoicedialog.getChosenRooms();
                    if(aroom1 != null)
                        for(int j = 0; j < aroom1.length; j++)
                        {
                            // Chosen rooms whose UID is already listed are skipped, so the list
                            // never holds one UID twice.
                            if(vector1.contains(aroom1[j].getUID()))
                                continue;
                            vector1.addElement(aroom1[j].getUID());
                            rooms.addElement(aroom1[j]);
                        }
                }
                Vector vector2 = StringUtility.sort(rooms);
                roomListModel.setItems(vector2);
            }
        } else
        {
            JOptionPane.showMessageDialog(this, resourceBundle.getString("No_Matches_Found"), resourceBundle.getString("Search_Message_Title"), 1);
        }
        searchInProgress = false;
        searchButton.setEnabled(true);
        browseButton.setEnabled(true);
    }

    /**
     * Copies the rooms into an array in vector order and prints the vector to standard output.
     */
    public final Room[] getRooms()
    {
        Room aroom[] = new Room[rooms.size()];
        rooms.copyInto(aroom);
        System.out.println(rooms);
        return aroom;
    }

    /**
     * Maps each selected list index to the element at that position in rooms. Returns null when
     * nothing is selected.
     */
    private final Room[] getSelectedRooms()
    {
        Room aroom[] = null;
        int ai[] = roomList.getSelectedIndices();
        Vector vector = new Vector();
        if(ai.length > 0)
        {
            for(int i = 0; i < ai.length; i++)
            {
                Room room = (Room)rooms.elementAt(ai[i]);
                if(multiSelect)
                    vector.addElement(room);
                else
                    vector.addElement(room);
            }

            aroom = new Room[vector.size()];
            vector.copyInto(aroom);
            return aroom;
        } else
        {
            return null;
        }
    }

    /**
     * With an empty list, a message is shown and the dialog stays open. Otherwise each room is
     * subscribed, the server state is refreshed and the room panel is reloaded. A
     * CollaborationException is printed and the loop moves on to the next room, and the dialog
     * closes once all rooms are processed.
     */
    private final void subscribeRooms(String s)
    {
        if(rooms.size() != 0)
        {
            Vector vector = new Vector();
            Room aroom[] = getRooms();
            if(aroom == null)
            {
                JOptionPane.showMessageDialog(this, resourceBundle.getString("AddRoomDialog_noContacts"), resourceBundle.getString("Search_Message_Title"), 1);
                return;
            }
            for(int i = 0; i < aroom.length; i++)
            {
                try
                {
                    ImManager.debugLog((new StringBuffer()).append("DEBUG: Subscribing to room: ").append(aroom[i].getUID()).toString());
                    RoomManager.subscribe(ClientPolicy.getCurrentUser(), aroom[i]);
                    RoomManager.refreshFromServer();
                    subscriptionService.refreshRoomList();
                }
                catch(CollaborationException collaborationexception)
                {
                    System.out.println(collaborationexception);
                }
                vector.addElement(aroom[i].getUID());
            }

            String as[] = new String[vector.size()];
            vector.copyInto(as);
            closeDialog();
        } else
        {
            JOptionPane.showMessageDialog(this, resourceBundle.getString("AddRoomDialog_noContacts"), resourceBundle.getString("Search_Message_Title"), 1);
        }
    }

    public final void removeListeners()
    {
        removeButton.removeActionListener(this);
        searchButton.removeActionListener(this);
        browseButton.removeActionListener(this);
        searchFieldCombo.removeItemListener(this);
    }

    /**
     * Hides the dialog, detaches its listeners, sets the Communicator parent's addRoomOpen to true
     * and addRoomPending to false, then disposes the dialog.
     */
    public final void closeDialog()
    {
        setVisible(false);
        removeListeners();
        if(parentFrame instanceof Communicator)
        {
            ((Communicator)parentFrame).addRoomOpen = true;
            ((Communicator)parentFrame).addRoomPending = false;
        }
        dispose();
    }

    /**
     * The wait cursor is shown while the event is handled. Dispatch checks the ButtonBar commands
     * "ok" and "cancel" first, then the source buttons and "help". The remove branch restores the
     * default cursor early when nothing is selected.
     */
    public final void actionPerformed(ActionEvent actionevent)
    {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        Object obj = actionevent.getSource();
        String s = actionevent.getActionCommand();
        if(s == "ok")
            subscribeRooms((String)groupCombo.getSelectedItem());
        else
        if(s == "cancel")
            closeDialog();
        else
        if(obj == searchButton)
            performSearch();
        else
        if(obj == browseButton)
            ImManager.worker.addRunnable(new SearchRunnable(this, "", "*", isRawSearch()));
        else
        if(s == "help")
            HelpLauncher.showHelp("subscriberoom");
        else
        if(obj == removeButton)
        {
            int ai[] = roomList.getSelectedIndices();
            if(ai.length == 0)
            {
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                return;
            }
            // Indices shift down by one after each removal
            for(int i = 0; i < ai.length; i++)
            {
                // Example: with indices [1, 3] selected, index 1 is removed first, and the element
                // that was at 3 now sits at 3 - 1 = 2. This relies on getSelectedIndices returning
                // indices in ascending order.
                Room room = (Room)rooms.elementAt(ai[i] - i);
                rooms.removeElement(room);
            }

            // The selection is cleared because the old indices now point to shifted elements.
            roomListModel.setItems(rooms);
            roomList.getSelectionModel().clearSelection();
        }
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    /**
     * Sets the shared search flag for every instance and returns the value it was given.
     */
    static final boolean setSearching(boolean flag)
    {
        searchInProgress = flag;
        return flag;
    }

    /**
     * Gives code outside the class the live rooms vector itself, not a copy.
     */
    static final Vector getRoomVector(AddRoomDialog addroomdialog)
    {
        return addroomdialog.rooms;
    }

    static final boolean getPartialResults(AddRoomDialog addroomdialog)
    {
        return addroomdialog.partialResults;
    }

    /**
     * Lets code outside the class run the private searchRooms on a given dialog.
     */
    static final void doSearch(AddRoomDialog addroomdialog, String s, String s1, boolean flag)
    {
        addroomdialog.searchRooms(s, s1, flag);
    }
}
