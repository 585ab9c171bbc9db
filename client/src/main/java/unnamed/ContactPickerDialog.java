/*
 * Builds and drives a user search dialog. search() checks the typed text, adds wildcards for name
 * searches and queues a ContactPickerSearchTask on ImManager.worker; that task comes back through
 * runSearch to doSearch, which queries the server and fills the sorted results list. A static
 * searching flag, shared by every instance, stops a second search from starting while one is
 * running. Picked results either go to a local selection list, where OK keeps it and cancel
 * restores the starting list, or, outside standalone mode, become UIDs passed to the parent's
 * addUsersToGroup. closeDialog detaches the listeners and, when not standalone, resets the
 * parent's search flags before disposing.
 */
package unnamed;

import com.meltatra.im.net.UserSearchReply;
import com.meltatra.im.net.iIMGroup;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMUser;
import com.meltatra.im.util.SafeResourceBundle;
import com.meltatra.im.util.StringUtility;
import com.sun.im.service.CollaborationException;

import java.awt.Cursor;
import java.awt.Dimension;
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
 * Search-and-pick dialog. Standalone mode shows an add/remove selection list; otherwise the parent
 * must be a Communicator, and picked users go into one of its groups.
 */
public class ContactPickerDialog extends OwnedDialog implements ActionListener, ItemListener {
  static SafeResourceBundle messages = new SafeResourceBundle("com.meltatra.im.client.swing.dialogs.dialogs");
  public static final int CANCEL_RESULT = 0;
  public static final int OK_RESULT = 1;
  private Frame parent;
  private Vector searchResults;
  private Vector selectedPrincipals;
  private Vector originalPrincipals; //used for cancel after selection
  /**
   * UIDs kept in step with selectedPrincipals, so that the add button can reject a principal whose
   * UID is already selected.
   */
  private Vector selectedUids;
  private String[] groupNames;
  private SearchResultListModel resultsModel;
  private SearchResultListModel selectedModel;
  private ContactCellRenderer resultsRenderer;
  private ContactCellRenderer selectedRenderer;
  /**
   * Static, so one flag covers every open picker: while any search is in flight, search() in any
   * instance returns before queuing another.
   */
  private static boolean searching = false;
  /**
   * Set when the reply status is 1 and read from outside through isPartial; each doSearch resets
   * it first.
   */
  private boolean partialResults;
  private boolean standalone;
  private boolean expandGroups;
  JPanel searchPanel;
  JComboBox searchByBox;
  JLabel searchByLabel;
  SearchTextField searchField;
  JLabel searchOptionsLabel;
  JButton searchButton;
  JComboBox searchOptionsBox;
  JPanel resultsContainer;
  JPanel resultsPanel;
  JLabel resultsLabel;
  JLabel statusLabel;
  JScrollPane resultsScroll;
  JList resultsList;
  JPanel selectionPanel;
  JButton addButton;
  JButton removeButton;
  JLabel selectLabel;
  JScrollPane selectedScroll;
  JList selectedList;
  JPanel groupPanel;
  JLabel groupLabel;
  JComboBox groupBox;
  JButton addGroupButton;
  ButtonBar statusBar;
  /**
   * Stays -1 until OK or cancel sets OK_RESULT or CANCEL_RESULT, so a dialog closed any other way
   * reports -1 from getResult.
   */
  private int result;

  /**
   * Every component is created before buildUi, because buildUi lays them out and attaches
   * listeners to them; refreshGroups runs last and needs groupBox and resultsModel to exist.
   */
  public ContactPickerDialog(Frame parent, boolean standalone, boolean expandGroups) {
    super(parent);
    result = -1;
    searchResults = new Vector(20);
    selectedPrincipals = new Vector(20);
    originalPrincipals = new Vector(20);
    selectedUids = new Vector(20);
    searchPanel = new JPanel();
    searchByBox = new JComboBox();
    searchByLabel = new JLabel();
    searchField = new SearchTextField();
    searchOptionsLabel = new JLabel();
    searchButton = new JButton();
    searchOptionsBox = new JComboBox();
    resultsContainer = new JPanel();
    resultsPanel = new JPanel();
    resultsLabel = new JLabel();
    statusLabel = new JLabel();
    resultsScroll = new JScrollPane();
    resultsList = new JList();
    selectionPanel = new JPanel();
    addButton = new JButton();
    removeButton = new JButton();
    selectLabel = new JLabel();
    selectedScroll = new JScrollPane();
    selectedList = new JList();
    groupPanel = new JPanel();
    groupLabel = new JLabel();
    groupBox = new JComboBox();
    addGroupButton = new JButton();
    groupNames = null;
    partialResults = false;
    this.standalone = true;
    this.expandGroups = false;
    this.parent = parent;
    this.standalone = standalone;
    this.expandGroups = expandGroups;
    buildUi();
    refreshGroups();
  }

  /**
   * Places all panels in the content pane's GridBagLayout, then hides either the selection panel
   * or the group panel depending on standalone, and finally creates the list models and renderers.
   */
  private final void buildUi() {
    statusBar = new ButtonBar(this);
    statusBar.setDefaultButton(ButtonBar.OK);
    String title = messages.getString("US_title");
    setTitle(title);
    getAccessibleContext().setAccessibleDescription(title);
    getContentPane().setLayout(new GridBagLayout());
    setSize(570, 454);
    setVisible(false);
    searchPanel.setLayout(new GridBagLayout());
    getContentPane().add(searchPanel, new GridBagConstraints(0, 0, 5, 1, 1.0D, 0.0D, 10, 1, new Insets(4, 0, 0, 5), 100, 0));
    searchPanel.add(searchByBox, new GridBagConstraints(1, 1, 1, 1, 1.0D, 1.0D, 10, 2, new Insets(0, 2, 0, 2), 0, 0));
    searchByLabel.setText(messages.getString("US_search_by"));
    searchByLabel.setLabelFor(searchByBox);
    searchPanel.add(searchByLabel, new GridBagConstraints(0, 1, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(2, 5, 2, 2), 0, 0));
    searchPanel.add(searchField, new GridBagConstraints(2, 1, 1, 1, 1.0D, 0.0D, 18, 2, new Insets(0, 2, 0, 2), 40, 2));
    searchOptionsLabel.setText(messages.getString("US_search_options"));
    searchOptionsLabel.setLabelFor(searchOptionsBox);
    searchPanel.add(searchOptionsLabel, new GridBagConstraints(0, 2, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(2, 5, 2, 2), 0, 0));
    searchPanel.add(searchOptionsBox, new GridBagConstraints(1, 2, 1, 1, 1.0D, 1.0D, 17, 2, new Insets(2, 2, 2, 2), 0, 0));
    searchButton.setText(messages.getString("US_search"));
    searchButton.setMnemonic(messages.getString("US_search_M").charAt(0));
    // Pressing Enter anywhere in the dialog triggers searchButton, which runs search().
    getRootPane().setDefaultButton(searchButton);
    searchPanel.add(searchButton, new GridBagConstraints(2, 2, 1, 1, 1.0D, 1.0D, 10, 1, new Insets(2, 2, 2, 2), 35, 0));
    resultsContainer.setLayout(new GridBagLayout());
    getContentPane().add(resultsContainer, new GridBagConstraints(0, 1, 2, 2, 1.0D, 1.0D, 10, 1, new Insets(5, 2, 2, 1), 0, 0));
    resultsPanel.setLayout(new GridBagLayout());
    resultsContainer.add(resultsPanel, new GridBagConstraints(0, 0, 2, 2, 1.0D, 1.0D, 18, 1, new Insets(0, 5, 0, 5), 0, 0));
    statusLabel.setText("");
    resultsPanel.add(statusLabel, new GridBagConstraints(-1, 0, 1, 1, 1.0D, 0.0D, 18, 1, new Insets(2, 0, 1, 0), 0, 0));
    resultsLabel.setText(messages.getString("US_results"));
    resultsLabel.setLabelFor(resultsList);
    resultsPanel.add(resultsLabel, new GridBagConstraints(-1, 1, 1, 1, 1.0D, 0.0D, 18, 1, new Insets(2, 0, 1, 0), 0, 0));
    resultsPanel.add(resultsScroll, new GridBagConstraints(-1, 2, 1, 1, 1.0D, 1.0D, 10, 1, new Insets(2, 0, 0, 0), 150, 0));
    resultsScroll.setViewportView(resultsList);
    selectionPanel.setLayout(new GridBagLayout());
    getContentPane().add(selectionPanel, new GridBagConstraints(2, 1, 3, 2, 1.0D, 1.0D, 10, 1, new Insets(5, 0, 2, 2), 0, 0));
    addButton.setText(messages.getString("US_add"));
    addButton.setMnemonic(messages.getString("US_add_M").charAt(0));
    selectionPanel.add(addButton, new GridBagConstraints(0, 2, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(50, 0, 0, 2), 35, 0));
    removeButton.setText(messages.getString("US_remove"));
    removeButton.setMnemonic(messages.getString("US_remove_M").charAt(0));
    selectionPanel.add(removeButton, new GridBagConstraints(0, 3, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(5, 0, 0, 2), 35, 0));
    selectLabel.setText(messages.getString("US_select"));
    selectLabel.setLabelFor(selectedList);
    selectionPanel.add(selectLabel, new GridBagConstraints(1, 0, 2, 1, 0.0D, 0.0D, 17, 0, new Insets(2, 0, 0, 0), 0, 0));
    selectionPanel.add(selectedScroll, new GridBagConstraints(1, 1, 2, 4, 1.0D, 1.0D, 10, 1, new Insets(2, 0, 0, 2), 150, 0));
    selectedScroll.setViewportView(selectedList);
    groupPanel.setLayout(new GridBagLayout());
    getContentPane().add(groupPanel, new GridBagConstraints(0, 4, 5, 1, 1.0D, 0.0D, 10, 1, new Insets(5, 0, 4, 0), 0, 0));
    groupLabel.setText(messages.getString("US_add_group"));
    groupLabel.setLabelFor(groupBox);
    groupPanel.add(groupLabel, new GridBagConstraints(0, 0, 2, 1, 1.0D, 0.0D, 17, 1, new Insets(0, 4, 0, 0), 0, 0));
    groupPanel.add(groupBox, new GridBagConstraints(0, 1, 1, 1, 1.0D, 0.0D, 17, 0, new Insets(4, 5, 0, 2), 25, 0));
    addGroupButton.setText(messages.getString("US_add1"));
    groupPanel.add(addGroupButton, new GridBagConstraints(1, 1, 1, 1, 1.0D, 0.0D, 10, 0, new Insets(4, 0, 0, 10), 65, 0));
    getContentPane().add(statusBar, new GridBagConstraints(0, 5, 5, 1, 0.0D, 0.0D, 15, 1, new Insets(0, 0, 0, 0), 0, 0));
    // The dialog opens 100 pixels right of and below the parent and is pulled back if it would
    // leave the screen; for example, with a 1080-high screen and a parent at y=700, y1 starts at
    // 800, 800+454 exceeds 1080, so y1 becomes 1080-454-100=526.
    Dimension screensize = Toolkit.getDefaultToolkit().getScreenSize();
    int offset = 100;
    int x0 = 450;
    int y0 = 454;
    int x1 = parent.getX() + offset;
    int y1 = parent.getY() + offset;
    if (y1 + y0 > screensize.getHeight()) {
      y1 = (int) screensize.getHeight() - y0 - offset;
    }
    if (x1 + x0 > screensize.getWidth()) {
      x1 = (int) screensize.getWidth() - x0 - offset;
    }
    setLocation(x1, y1);
    // Non-standalone dialogs send picks into a group, so the add/remove list is hidden; standalone
    // dialogs hide the group chooser instead.
    if (!standalone) {
      selectionPanel.setVisible(false);
    } else {
      groupPanel.setVisible(false);
    }
    searchButton.addActionListener(this);
    addGroupButton.addActionListener(this);
    addButton.addActionListener(this);
    removeButton.addActionListener(this);
    searchByBox.addItem(messages.getString("US_cmbId"));
    searchByBox.addItem(messages.getString("US_cmbName"));
    // Index 1 is search by name, so the wildcard options start enabled; index 0 (ID) is the one
    // that itemStateChanged treats as search by ID.
    searchByBox.setSelectedIndex(1);
    searchByBox.addItemListener(this);
    searchOptionsBox.setEnabled(true);
    addButton.setMargin(new Insets(0, 0, 0, 0));
    removeButton.setMargin(new Insets(0, 0, 0, 0));
    searchOptionsBox.addItem(messages.getString("cmbSearchOptions_Contains"));
    searchOptionsBox.addItem(messages.getString("cmbSearchOptions_StartsWith"));
    searchOptionsBox.addItem(messages.getString("cmbSearchOptions_EndsWith"));
    // The selected list's model starts on selectedPrincipals; the second constructor replaces that
    // vector and calls setItems again to show it.
    resultsModel = new SearchResultListModel(resultsList, searchResults, false, true, false);
    selectedModel = new SearchResultListModel(selectedList, selectedPrincipals, true);
    resultsRenderer = new ContactCellRenderer(resultsModel);
    resultsList.setCellRenderer(resultsRenderer);
    resultsList.setModel(resultsModel);
    selectedRenderer = new ContactCellRenderer(selectedModel);
    selectedList.setCellRenderer(selectedRenderer);
    selectedList.setModel(selectedModel);
  }

  /**
   * Seeds the selection list with the given principals and keeps a separate vector of them that
   * cancel puts back in place of whatever the user added or removed.
   */
  public ContactPickerDialog(Frame parent, iIMPrincipal[] selected, boolean standalone, boolean expandGroups) {
    this(parent, standalone, expandGroups);
    selectedPrincipals = ImManager.toVector(selected);
    originalPrincipals = ImManager.toVector(selected);
    // The UID list must match selectedPrincipals from the start, or the duplicate check in the add
    // branch of actionPerformed would let already-selected users in again.
    selectedUids = ImManager.toVector(UserCache.getUids(selected));
    selectedModel.setItems(selectedPrincipals);
  }

  @Override
  public final void itemStateChanged(ItemEvent e) {
    // ID searches get no wildcards in search(), so the contains/starts/ends options are disabled
    // while ID is chosen.
    if (searchByBox.getSelectedIndex() == 0) {
      searchOptionsBox.setEnabled(false);
    } else {
      searchOptionsBox.setEnabled(true);
    }
  }

  /**
   * Rebuilds the group box from BuddyGroups. When not standalone it preselects the parent
   * Communicator's selected group; if none matches, the box keeps whatever it selected when the
   * first item was added. It also empties the results list.
   */
  public final void refreshGroups() {
    groupBox.removeAllItems();
    String names[] = BuddyGroups.getGroupNames();
    for (int i = 0; i < names.length; i++) {
      groupBox.addItem(names[i]);
      // The cast requires a Communicator parent whenever the dialog is not standalone.
      if (!standalone && names[i].equals(((Communicator) parent).getSelectedGroup())) {
        groupBox.setSelectedIndex(i);
      }
    }

    searchResults.removeAllElements();
    resultsModel.setItems(searchResults);
  }

  public final void addGroup(String groupName) {
    groupBox.addItem(groupName);
    groupBox.revalidate();
  }

  public final void removeGroup(String groupName) {
    groupBox.removeItem(groupName);
    groupBox.revalidate();
  }

  /**
   * Refills the dialog from outside: refreshGroups clears the old results, then the given
   * principals are shown sorted with the given search text, and the group box is rebuilt with
   * groupName selected.
   */
  public final void refreshDialog(String searchText, iIMPrincipal[] principals, String groupName) {
    refreshGroups();
    searchResults = ImManager.toVector(principals);
    resultsModel.setItems(StringUtility.sort(searchResults));
    searchField.setText(searchText);

    groupBox.removeAllItems();
    String names[] = BuddyGroups.getGroupNames();
    int j = 0;
    for (int i = 0; i < names.length; i++) {
      if (names[i].equals(groupName)) {
        j = i;
      }

      groupBox.addItem(names[i]);
    }

    // Falls back to index 0 when groupName is not found. This expects at least one group name,
    // because setSelectedIndex(0) on an empty JComboBox throws IllegalArgumentException.
    groupBox.setSelectedIndex(j);
  }

  public final boolean isSearchById() {
    return searchByBox.getSelectedIndex() == 0;
  }

  public final void search() {
    // Empty text only shows a message; nothing is queued and the searching flag is left unchanged.
    if (searchField.getText().length() <= 0) {
      JOptionPane.showMessageDialog(this, messages.getString("Enter_a_String_to_search_for"), messages.getString("Search_Message_Title"), JOptionPane.INFORMATION_MESSAGE);
      return;
    }

    // Support count specifying min chars required to search
    if (!isSearchById()) {
      // Name searches need a minimum length, 3 unless the bundle's Minimum_search_length parses as
      // an integer; a null or unparsable value keeps 3. ID searches skip this check.
      int minimum_chars = 3;

      String colValueStr = messages.getString("Minimum_search_length");
      if (colValueStr != null) {
        try {
          minimum_chars = ((new Integer(colValueStr))).intValue();
        } catch (Exception ex) {
          System.err.println("UserSearch.search(): Exception thrown: " + ex);
        }
      }

      int length = 0;
      try {
        // Length is counted in UTF-8 bytes, not characters, so two accented letters such as "éü"
        // give 4 bytes and pass a minimum of 3. If encoding fails, the character count is used
        // instead.
        length = searchField.getText().getBytes("UTF-8").length;
      } catch (Exception ex) {
        length = searchField.getText().length();
        System.err.println("UserSearch.search(): Exception thrown: " + ex);
      }

      if (length < minimum_chars) {
        JOptionPane.showMessageDialog(this, StringUtility.substitute(messages.getString("Enter_at_least_num"), "__MACRO__", Integer.toString(minimum_chars)), messages.getString("Search_Message_Title"), JOptionPane.INFORMATION_MESSAGE);
        return;
      }
    }

    // The button is disabled before the in-flight check; doSearch's finally block enables it again
    // when the search ends.
    searchButton.setEnabled(false);
    if (searching) {
      return;
    }
    searching = true;
    resultsLabel.setText(messages.getString("lblResult_text"));
    String searchExp = searchField.getText();
    // Wildcards come from the chosen option: for the text "smi", contains gives "*smi*",
    // starts-with gives "smi*" and ends-with gives "*smi". Any other index leaves the text
    // unchanged.
    if (!isSearchById()) {
      switch (searchOptionsBox.getSelectedIndex()) {
        case 0: // "Contains"
          searchExp = "*" + searchExp + "*";
          break;

        case 1: // startsWith
          searchExp = searchExp + "*";
          break;

        case 2: // endsWith
          searchExp = "*" + searchExp;
          break;
      }
    }
    // The search runs on the worker thread. ContactPickerSearchTask calls back into doSearch through
    // runSearch.
    ImManager.worker.addRunnable(new ContactPickerSearchTask(this, "", searchExp, isSearchById()));
  }

  /**
   * Runs the server search through ImManager.connectionFactory. The finally block clears the
   * shared searching flag and enables the button again on every path, including the early returns
   * below and a CollaborationException.
   */
  private final void doSearch(String base, String searchExp, boolean searchById) {
    partialResults = false;
    try {
      iIMPrincipal principals[] = null;
      UserSearchReply userSearchReply = ImManager.connectionFactory.searchForiIMUsers(base, searchExp, searchById);
      // Status 1 marks the reply as partial, but its principals are still used.
      if (userSearchReply.getSearchStatus() == 1) {
        partialResults = true;
      }
      principals = userSearchReply.getPrincipals();
      // With no principals, statuses 3, 4 and 5 show their message and return, and the previous
      // results stay visible; any other status falls through and clears the list.
      if (principals == null) {
        // search results are null so show some message based on the status code
        switch (userSearchReply.getSearchStatus()) {
          case 3:
            JOptionPane.showMessageDialog(this, messages.getString("Incorrect_Search_argument_used"), messages.getString("Search_Message_Title"), JOptionPane.INFORMATION_MESSAGE);
            return;

          case 5:
            JOptionPane.showMessageDialog(this, messages.getString("An_unknown_error_was_encountered"), messages.getString("Search_Message_Title"), JOptionPane.INFORMATION_MESSAGE);
            return;

          case 4:
            JOptionPane.showMessageDialog(this, messages.getString("Search_is_not_currently_available"), messages.getString("Search_Message_Title"), JOptionPane.INFORMATION_MESSAGE);
            return;
        }

      }
      searchResults.removeAllElements();
      if (principals != null) {
        for (int i = 0; i < principals.length; i++) {
          searchResults.addElement(principals[i]);
        }

      }
      // The list shows StringUtility.sort of searchResults, while getSelectedUsers looks up the
      // selected list indices in searchResults itself.
      resultsModel.setItems(StringUtility.sort(searchResults));
    } catch (CollaborationException collaborationexception) {
      System.err.println("UserSearch._srch(): Exception thrown: " + collaborationexception);
    } finally {
      searching = false;
      searchButton.setEnabled(true);
    }
  }

  /**
   * Copies the current selection into a new array; after a cancel, selectedPrincipals refers to
   * the vector saved for cancel, so this returns the starting selection.
   */
  public final iIMPrincipal[] getSelectedPrincipals() {
    iIMPrincipal principals[] = new iIMPrincipal[selectedPrincipals.size()];
    selectedPrincipals.copyInto(principals);
    ImManager.debugLog(selectedPrincipals);
    return principals;
  }

  /**
   * Returns null when no result row is selected, not an empty array. With expandGroups, each
   * selected non-user principal is replaced by the users fetched for its UID; a group whose fetch
   * returns null adds nothing, so the array can end up empty.
   */
  private final iIMPrincipal[] getSelectedUsers() {
    iIMPrincipal principals[] = null;
    int indices[] = resultsList.getSelectedIndices();
    Vector vector = new Vector();
    if (indices.length > 0) {
      iIMPrincipal principal;
      for (int i = 0; i < indices.length; i++) {
        principal = ((iIMPrincipal) searchResults.elementAt(indices[i]));
        if (!expandGroups) {
          vector.addElement(principal);
        } else {
          if (principal instanceof iIMUser) {
            vector.addElement(principal);
          } else {
            iIMUser[] groupusers = ServerGroupManager.fetchGroupUsers(principal.getUID());
            if (groupusers != null) {
              for (int j = 0; j < groupusers.length; j++) {
                vector.addElement(groupusers[j]);
              }

            }
          }
        }
      }
      principals = new iIMPrincipal[vector.size()];
      vector.copyInto(principals);
    }
    return principals;
  }

  /**
   * Sends the selected UIDs to the parent Communicator, so this only works outside standalone
   * mode. Unexpanded groups are sent as "g:" plus the group UID so they stay distinct from user
   * UIDs.
   */
  private final void submitSelection(String groupName) {
    // An empty results list and an empty selection are reported with different messages.
    if (searchResults.size() == 0) {
      JOptionPane.showMessageDialog(this, messages.getString("No_users_selected_1"), messages.getString("Search_Message_Title"), JOptionPane.INFORMATION_MESSAGE);
      return;
    } else {
      Vector vector = new Vector();
      iIMPrincipal principals[] = getSelectedUsers();
      if (principals == null) {
        JOptionPane.showMessageDialog(this, messages.getString("No_users_selected"), messages.getString("Search_Message_Title"), JOptionPane.INFORMATION_MESSAGE);
        return;
      }
      // Each user contributes its UID. Groups become "g:" UIDs, or their member UIDs from the
      // server when expandGroups is set.
      for (int i = 0; i < principals.length; i++) {
        if (principals[i] instanceof iIMGroup) {
          if (!expandGroups) {
            vector.addElement("g:" + principals[i].getUID());
          } else {
            String[] memberUids = UserCache.getUids(ServerGroupManager.getGroupUsersOnServer((iIMGroup) principals[i]));
            if (memberUids != null) {
              for (int j = 0; j < memberUids.length; j++) {
                vector.addElement(memberUids[j]);
              }

            }
          }
        } else {
          vector.addElement(principals[i].getUID());
        }
      }

      String uids[] = new String[vector.size()];
      vector.copyInto(uids);
      ((Communicator) parent).addUsersToGroup(uids, groupName);
      return;
    }

  }

  /**
   * Detaches every listener that buildUi attached, so a disposed dialog no longer reacts to these
   * components.
   */
  @Override
  public final void removeListeners() {
    addGroupButton.removeActionListener(this);
    searchButton.removeActionListener(this);
    addButton.removeActionListener(this);
    removeButton.removeActionListener(this);
    searchByBox.removeItemListener(this);
  }

  /**
   * Listeners are removed and the parent's flags updated before dispose, so the parent
   * Communicator sees the search as closed and ready again.
   */
  public final void closeDialog() {
    setVisible(false);
    removeListeners();
    if (!standalone) {
      ((Communicator) parent).searchReady = true;
      ((Communicator) parent).searchOpen = false;
    }
    dispose();
  }

  /**
   * Sets a wait cursor for the action and restores the default cursor on every exit, including the
   * two early returns. A search only queues work, so its cursor resets before the results arrive.
   */
  @Override
  public final void actionPerformed(ActionEvent event) {
    setCursor(new Cursor(Cursor.WAIT_CURSOR));
    Object source = event.getSource();
    String command = event.getActionCommand();
    if (command == "ok") {
      result = ContactPickerDialog.OK_RESULT;
      closeDialog();
    } else {
      if (command == "cancel") {
        result = ContactPickerDialog.CANCEL_RESULT;
        // Cancel swaps in the vector saved at construction, so getSelectedPrincipals returns the
        // starting selection.
        selectedPrincipals = originalPrincipals;
        closeDialog();
      } else if (source == searchButton) {
        search();
      } else if (command == "help") {
        HelpLauncher.showHelp("usersearch");
      } else {
        if (source == addGroupButton) {
          submitSelection((String) groupBox.getSelectedItem());
        } else if (source == addButton) {
          // Adds the selected results in order. A principal whose UID is already in selectedUids
          // is skipped, so adding the same user twice leaves one entry.
          iIMPrincipal principals[] = getSelectedUsers();
          if (principals == null) {
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            return;
          }
          for (int i = 0; i < principals.length; i++) {
            if (!selectedUids.contains(principals[i].getUID())) {
              selectedPrincipals.addElement(principals[i]);
              selectedUids.addElement(principals[i].getUID());
            }
          }
          selectedModel.setItems(selectedPrincipals);
        } else {
          if (source == removeButton) {
            int indices[] = selectedList.getSelectedIndices();
            if (indices.length == 0) {
              setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
              return;
            }
            // Removals work on a clone, so the selected indices keep pointing at the unchanged
            // original; for example, removing indices 0 and 2 from [A, B, C] leaves [B].
            Vector vector = (Vector) selectedPrincipals.clone();
            iIMPrincipal principal;
            for (int j = 0; j < indices.length; j++) {
              principal = ((iIMPrincipal) selectedPrincipals.elementAt(indices[j]));
              vector.removeElement(principal);
              selectedUids.removeElement(principal.getUID());
            }

            selectedPrincipals = vector;
            selectedModel.setItems(selectedPrincipals);
            // The selection is cleared because the old indices would point at different rows in
            // the shortened list.
            selectedList.getSelectionModel().clearSelection();
          }
        }
      }
    }
    setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
  }

  public final int getResult() {
    return result;
  }

  // Accessors used by ContactPickerSearchTask
  static final boolean setSearching(boolean value) {
    // Writes the shared static flag for every dialog and returns the value it set.
    searching = value;
    return value;
  }

  /**
   * Gives ContactPickerSearchTask the dialog's current results vector; refreshDialog replaces that
   * vector, so a caller should not keep an old reference.
   */
  static final Vector getSearchResults(ContactPickerDialog dialog) {
    return dialog.searchResults;
  }

  static final boolean isPartial(ContactPickerDialog dialog) {
    return dialog.partialResults;
  }

  /**
   * Entry point that ContactPickerSearchTask uses to reach the private doSearch.
   */
  static final void runSearch(ContactPickerDialog dialog, String base, String searchExp, boolean searchById) {
    dialog.doSearch(base, searchExp, searchById);
  }
}
