/*
 * Builds a dialog in which the user looks up users or groups on the server, gathers the chosen
 * ones into a pending list and adds them to one buddy-list group. The search button leads to
 * startSearch, which checks the text, adds wildcards and queues a SearchTask on ImManager.worker.
 * doSearch runs the query through ImManager.connectionFactory and merges new matches, deduplicated
 * by UID, into the contacts vector that backs listModel. Pressing OK hands that vector to
 * submitContacts, after which closeDialog removes the listeners and disposes the window. A static
 * searching flag keeps searches to one at a time across all instances.
 */
package unnamed;

import com.meltatra.im.client.iIM;
import com.meltatra.im.net.UserSearchReply;
import com.meltatra.im.net.iIMGroup;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMUser;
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
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Acts as its own listener: ActionListener for the ButtonBar commands and the search and remove
 * buttons, ItemListener for the search-by combo.
 */
public class AddContactDialog extends OwnedDialog implements ActionListener, ItemListener {
    
    /**
     * Shared by every instance; supplies all labels, mnemonics and messages, and the
     * Minimum_search_length setting read by startSearch.
     */
    static SafeResourceBundle resources = new SafeResourceBundle("com.meltatra.im.client.swing.dialogs.dialogs");
    private Frame parentFrame;
    /**
     * Pending principals to add; each change made to it here is followed by listModel.setItems so
     * the list shows it.
     */
    private Vector contacts = new Vector(20);
    private String[] cachedGroups = null;
    private SearchResultListModel listModel;
    private ContactCellRenderer contactRenderer;
    /**
     * Static, so a search running in one dialog keeps a search from starting in any other until
     * that doSearch finally block clears it.
     */
    private static boolean searching = false;
    /**
     * Set by doSearch when the reply status is 1; it then picks the AddContact_lblTxt1 and
     * AddContact_lblTxt2 labels for the matches dialog instead of Matches_found.
     */
    private boolean moreResults = false;
    /**
     * When true, getSelectedPrincipals replaces each selected non-user principal with the users
     * fetched for it.
     */
    private boolean expandGroups = false;
    
    JPanel searchPanel = new JPanel();
    JComboBox searchByCombo = new JComboBox();
    JLabel searchByLabel = new JLabel();
    public SearchTextField searchField = new SearchTextField();
    JLabel searchOptionsLabel = new JLabel();
    JButton searchButton = new JButton();
    JComboBox searchOptionsCombo = new JComboBox();
    JPanel addListPanel = new JPanel();
    JLabel addListLabel = new JLabel();
    JPanel listButtonPanel = new JPanel();
    JLabel resultLabel = new JLabel();
    JScrollPane listScrollPane = new JScrollPane();
    JList contactList = new JList();
    JButton removeButton = new JButton();
    JPanel bottomPanel = new JPanel();
    JLabel addLabel;
    JComboBox groupCombo = new JComboBox();
    ButtonBar statusBar;
    
    /**
     * Builds the whole UI at once; parent must be non-null, since initComponents reads its
     * position.
     */
    public AddContactDialog(Frame parent, boolean expandGroups) {
        super(parent);
        ImManager.debugLog("DEBUG: AddContact.<init>");
        parentFrame = parent;
        this.expandGroups = expandGroups;
        initComponents();
    }
    
    private final void initComponents() {
        // The masks are passed to ButtonBar as they stand; this dialog reacts to the
        // "ok", "cancel" and "help" action commands from it.
        statusBar = new ButtonBar(this, ButtonBar.OK | ButtonBar.CANCEL | ButtonBar.HELP);
        statusBar.setDefaultButton(ButtonBar.CANCEL | ButtonBar.HELP);
        
        String addCont = resources.getString("AddContact_title");
        this.setTitle(addCont);
        this.getAccessibleContext().setAccessibleDescription(addCont);
        
        getContentPane().setLayout(new GridBagLayout());
        this.setSize(570, 484);
        this.setVisible(false);
        
        searchPanel.setLayout(new GridBagLayout());
        this.getContentPane().add(searchPanel,
                new GridBagConstraints(0,0,0,1,1.0,1.0,GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(2,0,2,0),0,0));
        
        searchByLabel.setText(resources.getString("US_search_by"));
        searchByLabel.setLabelFor(searchByCombo);
        String mn = resources.getString("US_search_by_M");
        // A missing or empty mnemonic resource just leaves the label without a mnemonic.
        if ((mn != null) && (mn.length() > 0)) {
            searchByLabel.setDisplayedMnemonic(mn.charAt(0));
        }
        searchPanel.add(searchByLabel, new GridBagConstraints(GridBagConstraints.RELATIVE, 1, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2,6,2,6), 0, 0));
        
        searchPanel.add(searchByCombo, new GridBagConstraints(GridBagConstraints.RELATIVE, 1, 1,
                1, 0.5, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2,6,2,6), 0, 0));
        
        // A gridwidth of 0 is GridBagConstraints.REMAINDER, so the search field fills the rest of
        // row 1; the search button does the same on row 2.
        searchPanel.add(searchField, new GridBagConstraints(GridBagConstraints.RELATIVE, 1, 0, 1,
                1.0, 0.0,GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2,6,2,6),40,0));
        
        searchOptionsLabel.setText(resources.getString("US_search_options"));
        searchOptionsLabel.setLabelFor(searchOptionsCombo);
        mn = resources.getString("US_search_options_M");
        if ((mn != null) && (mn.length() > 0)) {
            searchOptionsLabel.setDisplayedMnemonic(mn.charAt(0));
        }
        searchPanel.add(searchOptionsLabel, new GridBagConstraints(GridBagConstraints.RELATIVE, 2,
                1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2,6,2,6), 0, 0));
        
        searchPanel.add(searchOptionsCombo, new GridBagConstraints(GridBagConstraints.RELATIVE, 2,
                1, 1, 0.5, 0.0,GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2,6,2,6),0,0));
        
        searchButton.setText(resources.getString("US_search"));
        // Unlike the labels above, this needs a non-empty US_search_M resource, since charAt(0)
        // throws on an empty string.
        searchButton.setMnemonic(resources.getString("US_search_M").charAt(0));
        
        // Pressing Enter in the dialog fires the search button.
        this.getRootPane().setDefaultButton(searchButton);
        searchPanel.add(searchButton, new GridBagConstraints(GridBagConstraints.RELATIVE, 2,
                0, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
                new Insets(2,6,2,6),0,0));
        
        addListPanel.setLayout(new GridBagLayout());
        this.getContentPane().add(addListPanel, new GridBagConstraints(0, 1, 2, 2,
                1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(2,0,2,0), 0, 0));
        
        addListLabel.setText(resources.getString("AddContact_addList"));
        addListPanel.add(addListLabel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                new Insets(0,5,0,5), 0,0));
        
        listButtonPanel.setLayout(new GridBagLayout());
        addListPanel.add(listButtonPanel, new GridBagConstraints(0, 1, 2, 2, 1.0, 1.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                new Insets(0,5,0,5), 0,0));
        
        // The internal padding of 260 by 240 gives the list a large preferred area.
        listButtonPanel.add(listScrollPane, new GridBagConstraints(0, 0, 1, 2, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(2,0,0,0), 260, 240));
        listScrollPane.setViewportView(contactList);
        removeButton.setText(resources.getString("AddContact_btnRemove"));
        removeButton.setMnemonic(resources.getString("AddContact_btnRemove_M").charAt(0));
        
        listButtonPanel.add(removeButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(120,12,0,24),3,-1));
        
        bottomPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
        this.getContentPane().add(bottomPanel, new GridBagConstraints(0, 4, 5, 1,1.0,0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(2,0,5,0), 0, 0));
        
        addLabel = CheckBoxFactory.createLabel(resources, "AddContact_addLabel", "AddContact_addLabel_M", groupCombo);
        bottomPanel.add(addLabel);
        bottomPanel.add(groupCombo);
        
        this.getContentPane().add(statusBar, new GridBagConstraints(0, 5, 5, 1, 1.0, 0.0,
                GridBagConstraints.SOUTH, GridBagConstraints.BOTH,
                new Insets(0,0,0,0),0,0));
        
        // Place the dialog offset from the parent, kept on screen
        int width = 450;
        int height = 454;
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        int x;
        // Worked example: a parent at x=1000 on a 1280-wide screen gives 1000+100+450=1550 > 1280,
        // so x becomes 1280-450-100=730; a parent at x=200 gives x=300. The fixed 450 by 454
        // figures are used here, not the 570 by 484 size set earlier.
        if ((parentFrame.getX() + 100 + width) > screenSize.getWidth()) {
            x = ((int) screenSize.getWidth() - width - 100);
        } else {
            x = (parentFrame.getX() + 100);
        }
        int y;
        // Same rule vertically: the dialog sits 100 below the parent unless that would run past
        // the screen bottom.
        if ((parentFrame.getY() + 100 + height) > screenSize.getHeight()) {
            y = ((int) screenSize.getHeight() - height - 100);
        } else {
            y = (parentFrame.getY() + 100);
        }
        this.setLocation(x, y);
        
        //Event Listeners
        searchButton.addActionListener(this);
        removeButton.addActionListener(this);
        // Clicking these buttons does not move focus, so focus stays in the search field.
        searchButton.setRequestFocusEnabled(false);
        removeButton.setRequestFocusEnabled(false);
        searchByCombo.addItem(resources.getString("AddContact_cmbId"));
        searchByCombo.addItem(resources.getString("AddContact_cmbName"));
        // Index 1 is search by name, so the options combo starts enabled; the item listener is
        // attached afterwards, so this first selection fires no itemStateChanged.
        searchByCombo.setSelectedIndex(1);
        searchByCombo.addItemListener(this);
        searchOptionsCombo.setEnabled(true);
        // Order matters: startSearch maps index 0, 1 and 2 to contains, starts-with and ends-with
        // wildcards.
        searchOptionsCombo.addItem(resources.getString("AddContact_cmbContains"));
        searchOptionsCombo.addItem(resources.getString("AddContact_cmbStarts"));
        searchOptionsCombo.addItem(resources.getString("AddContact_cmbEnds"));
        searchOptionsCombo.setLightWeightPopupEnabled(false);
        
        // The list model is given the contacts vector and the renderer is built over that model.
        listModel = new SearchResultListModel(contactList, contacts, false, true, false);
        contactRenderer = new ContactCellRenderer(listModel);
        contactList.setCellRenderer(contactRenderer);
        contactList.setModel(listModel);
        
        //refresh the group list
        ImManager.debugLog("AddContact.initComponents(): before calling refresh()");
        // refreshGroups also empties contacts, which the second constructor then replaces.
        refreshGroups();
    }
    
    /**
     * Starts with a preset pending list: after this(...) has built the UI, contacts is replaced by
     * v and pushed to the list model, so v is the vector that later searches and removals change.
     */
    public AddContactDialog(Frame parent, Vector v, boolean expandGroups) {
        this(parent, expandGroups);
        contacts = v;
        listModel.setItems(contacts);
    }
    
    /**
     * Fires for deselection and selection alike; either way it reads the current index, and ID
     * search (index 0) disables the wildcard options since startSearch does not use them then.
     */
    public final void itemStateChanged(ItemEvent item) {
        int index = searchByCombo.getSelectedIndex();
        if (index == 0) {
            searchOptionsCombo.setEnabled(false);
        } else {
            searchOptionsCombo.setEnabled(true);
        }
    }
    
    /**
     * Reloads groupCombo from BuddyGroups and clears the pending contacts. Selection prefers the
     * Communicator parent's selected group; if that name is absent or the parent is another frame,
     * the first group is chosen, and an empty group list leaves nothing selected.
     */
    public final void refreshGroups() {
        groupCombo.removeAllItems();
        String[] buddyListGroups = BuddyGroups.getGroupNames();
        ImManager.debugLog("AddContact.refresh(): buddyListGroups.length: " + buddyListGroups.length);
        for (int i = 0; i < buddyListGroups.length; i++) {
            groupCombo.addItem(buddyListGroups[i]);
        }
        if (parentFrame instanceof Communicator) {
            groupCombo.setSelectedItem(((Communicator) parentFrame).getSelectedGroup());
        }
        if (groupCombo.getSelectedIndex() == -1 &&  groupCombo.getItemCount() > 0) {
            groupCombo.setSelectedIndex(0);
        }
        // Because of this, any refresh discards the pending list.
        contacts.removeAllElements();
        listModel.setItems(contacts);
    }
    
    /**
     * Changes only the combo; a later refreshGroups rebuilds it from BuddyGroups.
     */
    public final void addGroup(String group) {
        groupCombo.addItem(group);
        groupCombo.revalidate();
    }
    
    /**
     * Changes only the combo; a later refreshGroups rebuilds it from BuddyGroups.
     */
    public final void removeGroup(String group) {
        groupCombo.removeItem(group);
        groupCombo.revalidate();
    }
    
    /**
     * Shows the principals, sorted, as the contacts to add, with the search text. If selGroup is
     * not found, the first group is selected.
     */
    public final void showContacts(String name, iIMPrincipal[] principals, String selGroup) {
        // refreshGroups clears the old pending list first; contacts is then replaced by a new
        // vector built from principals.
        refreshGroups();
        contacts = ImManager.toVector(principals);
        listModel.setItems(StringUtility.sort(contacts));
        searchField.setText(name);
        //refill the list of groups and select the given group
        groupCombo.removeAllItems();
        String[] buddyListGroups = BuddyGroups.getGroupNames();
        // If selGroup is null or absent, selIdx stays 0; if the name occurs more than once, the
        // last match wins.
        int selIdx = 0;
        for (int i=0; i<buddyListGroups.length; i++) {
            if (buddyListGroups[i].equals(selGroup)) {
                selIdx = i;
            }
            groupCombo.addItem(buddyListGroups[i]);
        }
        groupCombo.setSelectedIndex(selIdx);
    }
    
    /**
     * Index 0 of searchByCombo is the ID entry, added first in initComponents.
     */
    public final boolean isSearchById() {
        boolean isSearchById = false;
        int index = searchByCombo.getSelectedIndex();
        if (index == 0) {
            isSearchById = true;
        }
        return(isSearchById);
    }
    
    /**
     * Runs on the caller's thread up to the point where the query is queued on ImManager.worker;
     * the query is not run here.
     */
    public final void startSearch() {
        
        // An empty field shows a hint and stops; text of spaces alone is not caught here.
        if (searchField.getText().equals("")) {
            JOptionPane.showMessageDialog(this, resources.getString("Enter_a_String_to_search_for"),resources.getString("Search_Message_Title"), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        
        //Check for minimum length
        if (!isSearchById()) {
            // The minimum is 3 unless Minimum_search_length parses as an integer; a value that
            // does not parse keeps 3. ID searches skip this check entirely.
            int minSearch = 3;
            String length = resources.getString("Minimum_search_length");
            if (length != null) {
                try {
                    minSearch = (new Integer(length)).intValue();
                } catch (Exception e) {}
            }
            int searchText = 0;
            try {
                // Length counts UTF-8 bytes, so with a minimum of 3 a single 'a' (1 byte) is
                // refused while 'éa' (3 bytes) passes; if encoding fails, the character count is
                // used instead.
                searchText = searchField.getText().getBytes("UTF-8").length;
            } catch (Exception exe) {
                searchText = searchField.getText().length();
                System.out.println(exe);
            }
            if (searchText < minSearch) {
                // __MACRO__ in the message is replaced by the minimum, e.g. 3.
                String msg = StringUtility.substitute(resources.getString("Enter_at_least_num"), "__MACRO__", Integer.toString(minSearch));
                JOptionPane.showMessageDialog(this, msg, resources.getString("Search_Message_Title"),JOptionPane.INFORMATION_MESSAGE);
                return;
            }
        }
        // The button is disabled before the busy check, so a click during a running search leaves
        // it disabled until that search's finally block enables it.
        searchButton.setEnabled(false);
        if (searching) {
            return;
        }
        
        // Set here and cleared only in doSearch's finally block.
        searching = true;
        resultLabel.setText(resources.getString("lblResult_text"));
        
        String convertNickName = searchField.getText();
        // Example: 'bob' with the contains option becomes '*bob*', starts-with gives 'bob*' and
        // ends-with gives '*bob'; an ID search sends the text as typed, and any other index leaves
        // it unchanged.
        if (!isSearchById()) {
            int index = searchOptionsCombo.getSelectedIndex();
            switch (index) {
                case 0:
                    convertNickName = "*" + convertNickName + "*";
                    break;
                case 1:
                    convertNickName = convertNickName + "*";
                    break;
                case 2:
                    convertNickName = "*" + convertNickName;
                    break;
            }
        }
        ImManager.worker.addRunnable(new SearchTask(this, "",convertNickName, isSearchById()));
    }
    
    /**
     * Queries the server and merges the results into contacts. The finally block clears searching
     * and re-enables the search button on every exit, including the early returns for error
     * statuses and a CollaborationException.
     */
    final void doSearch(String descr, String pattern, boolean searchByID) {
        try {
            moreResults = false;
            UserSearchReply reply = ImManager.connectionFactory.searchForiIMUsers(descr, pattern, searchByID);
            // Status 1 only changes which labels the matches dialog gets.
            if (reply.getSearchStatus() == 1) {
                moreResults = true;
            }
            iIMPrincipal[] principals = reply.getPrincipals();
            // With no principals, statuses 3, 4 and 5 each show their own message and return; any
            // other status falls through to the no-matches message.
            if (principals == null) {
                switch(reply.getSearchStatus()) {
                    case 3:
                        JOptionPane.showMessageDialog(this, resources.getString("Incorrect_Search_argument_used"),resources.getString("Search_Message_Title"), JOptionPane.INFORMATION_MESSAGE);
                        return;
                    case 4:
                        JOptionPane.showMessageDialog(this, resources.getString("Search_is_not_currently_available"),resources.getString("Search_Message_Title"), JOptionPane.INFORMATION_MESSAGE);
                        return;
                    case 5:
                        JOptionPane.showMessageDialog(this, resources.getString("An_unknown_error_was_encountered"),resources.getString("Search_Message_Title"), JOptionPane.INFORMATION_MESSAGE);
                        return;
                }
            }
            
            if((principals == null) || (principals.length == 0)) {
                JOptionPane.showMessageDialog(this, resources.getString("No_Matches_Found"),resources.getString("Search_Message_Title"), JOptionPane.INFORMATION_MESSAGE);
            } else {
                if (principals != null) {
                    Vector addedContacts = new Vector(20);
                    // UIDs already pending; both branches check against this vector so a principal
                    // is not added twice.
                    Vector uids = ImManager.toVector(UserCache.getUidsFromVector(contacts));
                    // A single match is added at once, unless its UID is already pending, and the
                    // field is cleared and refocused for the next entry.
                    if (principals.length == 1) {
                        if (!uids.contains(principals[0].getUID())) {
                            uids.addElement(principals[0].getUID());
                            contacts.addElement(principals[0]);
                        }
                        searchField.setText("");
                        searchField.requestFocus();
                        searchField.setCaretPosition(0);
                    } else if (principals.length > 1) {
                        // Example: 12 matches put 12 in place of __MACRO__ in Matches_found, or in
                        // AddContact_lblTxt1 when moreResults is set.
                        String label1 = StringUtility.substitute(resources.getString("Matches_found"), "__MACRO__", Integer.toString(principals.length));
                        String label2 = resources.getString("AddContact_lblTxt3");
                        if (moreResults) {
                            label1 = StringUtility.substitute(resources.getString("AddContact_lblTxt1"), "__MACRO__", Integer.toString(principals.length));
                            label2 = resources.getString("AddContact_lblTxt2");
                        }
                        MatchesDialog md = new MatchesDialog(parentFrame, ImManager.toVector(principals), false, label1, label2);
                        // Modal, so setVisible blocks until the user closes it and the selection
                        // can be read right after; a null selection adds nothing.
                        md.setModal(true);
                        md.setVisible(true);
                        iIMPrincipal[] added = md.getSelectedPrincipals();
                        if (added != null) {
                            for (int i=0; i<added.length; i++) {
                                if (!uids.contains(added[i].getUID())) {
                                    uids.addElement(added[i].getUID());
                                    contacts.addElement(added[i]);
                                }
                            }
                        }
                    }
                    listModel.setItems(StringUtility.sort(contacts));
                }
            }
        } catch (CollaborationException ce) {
            System.out.println(ce);
        } finally {
            searching = false;
            searchButton.setEnabled(true);
        }
    }
    
    /**
     * Returns a new array of contacts.size() entries, empty rather than null when nothing is
     * pending; the vector is also printed to standard output.
     */
    public final iIMPrincipal[] getContacts() {
        iIMPrincipal[] contactArray = new iIMPrincipal[contacts.size()];
        contacts.copyInto(contactArray);
        System.out.println(contacts);
        return(contactArray);
    }
    
    /**
     * Maps the selected row indices straight to positions in contacts and returns null when no row
     * is selected; a group whose member fetch returns null contributes nothing.
     */
    private final iIMPrincipal[] getSelectedPrincipals() {
        int[] index = null;
        index = contactList.getSelectedIndices();
        Vector principals = new Vector();
        iIMPrincipal principal = null;
        if (index.length > 0) {
            for (int i = 0; i < index.length; i++) {
                principal = (iIMPrincipal)contacts.elementAt(index[i]);
                if (!expandGroups) {
                    principals.addElement(principal);
                } else {
                    if( principal instanceof iIMUser) {
                        principals.addElement(principal);
                    } else {
                        // Flatten groups
                        iIMUser[] users = ServerGroupManager.fetchGroupUsers(principal.getUID());
                        if (users != null) {
                            for (int k = 0; k < users.length; k++) {
                                principals.addElement(users[k]);
                            }
                        }
                    }
                }
            }
            iIMPrincipal[] principalArray = new iIMPrincipal[principals.size()];
            principals.copyInto(principalArray);
            return principalArray;
        }
        return(null);
    }
    
    /**
     * Sends every pending principal, not only the selected rows, to selGroup. Groups go as 'g:'
     * plus their UID and users as their plain UID, so a group 'team' and a user 'u1' give
     * {'g:team', 'u1'}.
     */
    private final void submitContacts(String selGroup) {
        
        Communicator comm = null;
        if (parentFrame instanceof Communicator) {
            comm = (Communicator) parentFrame;
        }
        
        int size = contacts.size();
        
        // With an empty list a message is shown and the dialog stays open; it closes only after
        // the contacts are handed off.
        if (size != 0) {
            Vector addedContacts = new Vector();
            iIMPrincipal[] principals = getContacts();
            if (principals == null) {
                JOptionPane.showMessageDialog(this, resources.getString("AddContact_noContacts"),resources.getString("Search_Message_Title"), JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            for (int i = 0; i < principals.length; i++) {
                if (principals[i] instanceof iIMGroup) {
                    ImManager.debugLog("DEBUG group: " + principals[i]);
                    addedContacts.addElement("g:" + principals[i].getUID());
                    // With a Communicator parent, the group's member UIDs are also passed to
                    // addNames(strs, true); a null member list or UID array is skipped.
                    iIMUser[] u = ServerGroupManager.getGroupUsers((iIMGroup) principals[i]);
                    if (u != null) {
                        String[] strs = UserCache.getUids(u);
                        if (strs != null) {
                            if (comm !=null) {
                                comm.addNames(strs, true);
                            }
                        }
                    }
                } else {
                    addedContacts.addElement(principals[i].getUID());
                }
            }
            
            String[] response = new String[addedContacts.size()];
            addedContacts.copyInto(response);
            // A Communicator parent adds the users to the group, registers the group name with
            // BuddyGroups and reloads its contacts; otherwise the list goes out through
            // iIM.sendBuddyMessage and the buddy list manager is refreshed.
            if (comm != null) {
                comm.addUsersToGroup(response, selGroup);
                BuddyGroups.addGroup(selGroup);
                comm.reloadContacts(true);
            } else {
                iIM.sendBuddyMessage(response,selGroup);
                iIM.getBuddyListManager().refresh();
            }
        } else {
            JOptionPane.showMessageDialog(this, resources.getString("AddContact_noContacts"),resources.getString("Search_Message_Title"), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        this.closeDialog();
    }
    
    /**
     * Detaches the dialog from its own components; closeDialog calls it before dispose.
     */
    public final void removeListeners() {
        removeButton.removeActionListener(this);
        searchButton.removeActionListener(this);
        searchByCombo.removeItemListener(this);
    }
    
    /**
     * Used both for Cancel and after a finished submit; on a Communicator parent it sets
     * firstContactDialog and clears contactDialogOpened before disposing.
     */
    public final void closeDialog() {
        
        this.setVisible(false);
        removeListeners();
        if(parentFrame instanceof Communicator) {
            (((Communicator)parentFrame)).firstContactDialog = true;
            (((Communicator)parentFrame)).contactDialogOpened = false;
        }
        this.dispose();
    }
    
    /**
     * Shows a wait cursor while handling and restores the default at the end. ButtonBar events are
     * matched by their 'ok', 'cancel' and 'help' command strings and the two dialog buttons by
     * source.
     */
    public final void actionPerformed(ActionEvent event) {
        this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        Object source = event.getSource();
        String act =  event.getActionCommand();
        if (act == "ok") {
            submitContacts((String)groupCombo.getSelectedItem());
        } else if (act == "cancel") {
            closeDialog();
        } else if (source == searchButton) {
            startSearch();
        } else if (act == "help") {
            HelpLauncher.showHelp("addnewcontact");
        } else if (source == removeButton) {
            int index[] = null;
            index = contactList.getSelectedIndices();
            // Nothing selected: restore the cursor here, since the method returns early.
            if(index.length == 0) {
                this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                return;
            }
            iIMPrincipal user = null;
            for (int i=0; i < index.length; i++) {
                
                // getSelectedIndices is ascending and each removal shifts later rows up by one, so
                // the i-th index is reduced by i. Example: rows {1, 3} remove element 1, then
                // element 3-1=2, which was row 3.
                user = (iIMPrincipal)contacts.elementAt(index[i]-i);
                contacts.removeElement(user);
            }
            listModel.setItems(contacts);
            // Clears the selection so old indices don't point at shifted rows.
            contactList.getSelectionModel().clearSelection();
        }
        this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }
}
