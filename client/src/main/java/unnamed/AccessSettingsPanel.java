/*
 * Shows and edits the current user's boolean access list: which principals are listed, and whether
 * everyone else is allowed (ALL) or denied (NONE) by default. fillUserAclList loads the list and
 * the default flag into the UI. The add-users button opens a modal contact picker that replaces
 * the listed principals. updateAcl copies the listed principals back into the list, and
 * saveUserAclList writes the default flag and queues the list for storage. Editing controls are
 * disabled when the access check for the current user fails.
 */
package unnamed;

import com.meltatra.im.net.BooleanAccessControlList;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMUser;
import com.meltatra.im.util.SafeResourceBundle;

import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class AccessSettingsPanel extends JPanel
  implements ActionListener
{

  private BooleanAccessControlList aclList;
  private SearchResultListModel userListModel;
  private ContactCellRenderer cellRenderer;
  /**
   * Holds the UIDs of the principals in the same order, so index i in both vectors names the same
   * entry.
   */
  private Vector uids;
  private Vector principals;
  private JFrame frame;
  JPanel defaultPanel;
  JLabel defaultLabel;
  JComboBox defaultChoice;
  JLabel seeLabel;
  JScrollPane listScroll;
  JList userList;
  JButton addUsersButton;
  static SafeResourceBundle resources = new SafeResourceBundle("com.meltatra.im.client.swing.config.config");

  public AccessSettingsPanel(JFrame frame)
  {
    uids = new Vector(5);
    principals = new Vector(5);
    defaultPanel = new JPanel();
    defaultChoice = new JComboBox();
    listScroll = new JScrollPane();
    userList = new JList();
    addUsersButton = new JButton();
    this.frame = frame;
    initComponents();
  }

  private final void initComponents()
  {
    setLayout(new GridBagLayout());
    setVisible(false);
    // FlowLayout alignment 3 is LEADING, so the label and combo box sit at the start of the row.
    defaultPanel.setLayout(new FlowLayout(3));
    defaultLabel = CheckBoxFactory.createLabel(resources, "lblDefault_text", "lblDefault_text_M", defaultChoice);
    defaultPanel.add(defaultLabel);
    // Item order matters: index 0 maps to an ACL default of true and index 1 to false, both in
    // fillUserAclList and in saveUserAclList.
    defaultChoice.addItem(resources.getString("cmDefault_content_ALL"));
    defaultChoice.addItem(resources.getString("cmDefault_content_NONE"));
    defaultPanel.add(defaultChoice);
    // A gridwidth of 0 is REMAINDER, so this row spans the whole panel; anchor 18 is NORTHWEST and
    // fill 2 is HORIZONTAL.
    add(defaultPanel, new GridBagConstraints(0, 0, 0, 1, 0.0D, 0.0D, 18, 2, new Insets(2, 0, 2, 0), 0, 0));
    seeLabel = CheckBoxFactory.createLabel(resources, "lblSee_text_for_ALL", null, listScroll);
    defaultChoice.addItemListener(new DefaultChoiceListener(this));
    add(seeLabel, new GridBagConstraints(0, 1, 2, 1, 0.0D, 0.0D, 18, 1, new Insets(2, 5, 2, 5), 0, 0));
    listScroll.setOpaque(true);
    // This is the only row with non-zero weights, so the list takes all extra space when the panel
    // is resized.
    add(listScroll, new GridBagConstraints(0, 2, 2, 1, 1.0D, 1.0D, 10, 1, new Insets(2, 5, 2, 5), 0, 0));
    listScroll.setViewportView(userList);
    CheckBoxFactory.configureButton(addUsersButton, resources, "btnAddUsers_text", "btnAddUsers_text_M", null, "btnAddUsers_toolTipText");
    add(addUsersButton, new GridBagConstraints(0, 3, 2, 1, 0.0D, 0.0D, 14, 0, new Insets(2, 5, 2, 5), 0, 0));
    addUsersButton.addActionListener(this);
    // The model is built on the principals vector itself, so the in-place edits in fillUserAclList
    // appear after refresh() with no call to setItems.
    userListModel = new SearchResultListModel(userList, principals, true);
    cellRenderer = new ContactCellRenderer(userListModel);
    userList.setCellRenderer(cellRenderer);
    userList.setModel(userListModel);
    // Runs last, because it disables components that must already be created and laid out.
    checkAccess();
  }

  private final void addUsersToAcl()
  {
    ImManager.debugLog("DEBUG AccessSettingsPanel.addUsersToAcl()");
    // Snapshots the current entries so the picker opens with them as its starting set.
    iIMPrincipal currentPrincipals[] = new iIMPrincipal[principals.size()];
    principals.copyInto(currentPrincipals);
    ContactPickerDialog dialog = new ContactPickerDialog(frame, currentPrincipals, true, false);
    dialog.setModal(true);
    dialog.setVisible(true);
    // Replaces the vector instead of filling it. The model still holds the old vector, which is
    // why setItems below must hand it the new one; uids is rebuilt to stay in step.
    principals = ImManager.toVector(dialog.getSelectedPrincipals());
    uids = UserCache.getUidVector(principals);
    userListModel.setItems(principals);
  }

  public final void fillUserAclList(iIMUser currentUser)
  {
    ImManager.debugLog("DEBUG AccessSettingsPanel.fillUserAclList()");
    // Both vectors are cleared in place rather than replaced, so the reference the list model
    // holds stays valid.
    principals.removeAllElements();
    uids.removeAllElements();
    // A null result is replaced by an empty list, so later calls to saveUserAclList and updateAcl
    // have a list to work on.
    aclList = AccessControlUtil.getUserACL("", currentUser);
    if(aclList == null)
    {
      aclList = new BooleanAccessControlList();
      ImManager.debugLog("DEBUG AccessSettingsPanel.fillUserAclList(). aclList is null");
    }
    for(Enumeration e = aclList.entries(); e.hasMoreElements();)
    {
      iIMPrincipal p = (iIMPrincipal)e.nextElement();
      // Null entries are skipped and only logged, so they never reach the UI vectors.
      if(p != null)
      {
        principals.addElement(p);
        uids.addElement(p.getUID());
        ImManager.debugLog((new StringBuffer()).append("DEBUG AccessSettingsPanel.fillUserAclList(). Added: ").append(p.getUID()).toString());
        continue;
      }
      ImManager.debugLog("DEBUG AccessSettingsPanel.fillUserAclList(). temp was null:");
    }

    userListModel.refresh();
    if(aclList.getDefault())
      defaultChoice.setSelectedIndex(0);
    else
    defaultChoice.setSelectedIndex(1);
  }

  public final void saveUserAclList(iIMUser currentUser)
  {
      // Uses the list loaded by fillUserAclList and changes only its default flag; membership is
      // changed only through updateAcl.
      if(defaultChoice.getSelectedIndex() == 0)
        aclList.setDefault(true);
      else
      aclList.setDefault(false);
    AccessControlUtil.queueUserACL("", currentUser, aclList);
    ImManager.debugLog("DEBUG AccessSettingsPanel.saveUserAclList() called");
  }

  private final void checkAccess()
  {
    // When the check fails, the default choice stays enabled; only adding users and the list
    // itself are disabled.
    if(!AccessControlUtil.checkUserACL(ClientPolicy.getServerName(), ClientPolicy.getCurrentUser()))
    {
      addUsersButton.setEnabled(false);
      listScroll.setEnabled(false);
    }
  }

  public final void updateAcl()
  {
    // Rebuilds from scratch: with the listed principals A and B, any old entries are removed and
    // A, then B, are added.
    aclList.removeAll();
    for(int i = 0; i < principals.size(); i++)
      aclList.add((iIMPrincipal)principals.elementAt(i));
  }

  public final void removeListeners()
  {
    addUsersButton.removeActionListener(this);
  }

  public final void actionPerformed(ActionEvent e)
  {
    // Cursor 3 is WAIT_CURSOR. Because the picker is modal, addUsersToAcl returns only after it
    // closes, and cursor 0 (DEFAULT) is restored after that.
    setCursor(new Cursor(3));
    if(e.getSource() == addUsersButton)
      addUsersToAcl();
    setCursor(new Cursor(0));
  }
}
