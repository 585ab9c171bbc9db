/*
 * Modal-style dialog that lists search results sorted with StringUtility.sort, with a header and
 * footer text above the list. The caller reads the selection through getSelectedPrincipals,
 * getChosenRooms or getAllPrincipals once the dialog closes. Both a double-click and OK close the
 * dialog and keep the selection. Cancel clears the selection first, so the selection getters then
 * return null. When expandGroups is set, each selected non-user principal is replaced by the
 * members the server returns for it.
 */
package unnamed;

import com.meltatra.im.net.Room;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMUser;
import com.meltatra.im.util.SafeResourceBundle;
import com.meltatra.im.util.StringUtility;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class MatchesDialog extends OwnedDialog
  implements ActionListener, MouseListener
{

  static SafeResourceBundle resources = new SafeResourceBundle("com.meltatra.im.client.swing.dialogs.dialogs");
  private Frame parentFrame;
  private Vector results;
  private String headerText;
  private String footerText;
  private SearchResultListModel listModel;
  private ContactCellRenderer renderer;
  /**
   * When true, getSelectedPrincipals turns each selected group-like principal into its member
   * users.
   */
  private boolean expandGroups;
  JPanel contentPanel;
  ButtonBar buttonBar;
  JLabel headerLabel;
  JLabel footerLabel;
  JScrollPane listScroll;
  JList resultList;

  public MatchesDialog(Frame frame, Vector results, boolean expandGroups, String headerText, String footerText)
  {
    super(frame);
    contentPanel = new JPanel();
    headerLabel = new JLabel();
    footerLabel = new JLabel();
    listScroll = new JScrollPane();
    resultList = new JList();
    this.headerText = null;
    this.footerText = null;
    this.expandGroups = false;
    parentFrame = frame;
    this.headerText = headerText;
    this.footerText = footerText;
    // The sorted vector is the one handed to the list model below. That keeps list indices and
    // results indices the same, which the selection getters depend on.
    this.results = StringUtility.sort(results);
    this.expandGroups = expandGroups;
    initComponents();
  }

  private final void initComponents()
  {
    buttonBar = new ButtonBar(this);
    setTitle(resources.getString("SearchResults_title"));
    getContentPane().setLayout(new GridBagLayout());
    setSize(380, 350);
    setVisible(false);
    contentPanel.setLayout(new GridBagLayout());
    // The internal padding values of 383 and 203 set the content panel's minimum size; the weights
    // let it take all extra height above the button bar.
    getContentPane().add(contentPanel, new GridBagConstraints(0, 0, 1, 1, 1.0D, 1.0D, 10, 1, new Insets(2, 5, 2, 5), 383, 203));
    // Anchor 15 is SOUTH, and the weighty of 0 keeps the button bar at its preferred height.
    getContentPane().add(buttonBar, new GridBagConstraints(0, 1, 1, 1, 1.0D, 0.0D, 15, 1, new Insets(0, 0, 0, 0), 0, 0));
    buttonBar.setDefaultButton(ButtonBar.OK);
    headerLabel.setText(headerText);
    // A gridx of -1 is RELATIVE and a gridwidth of 0 is REMAINDER, so the header and footer each
    // fill a full row.
    contentPanel.add(headerLabel, new GridBagConstraints(-1, 0, 0, 1, 1.0D, 0.0D, 17, 2, new Insets(2, 5, 2, 5), 0, 0));
    footerLabel.setText(footerText);
    footerLabel.setLabelFor(resultList);
    contentPanel.add(footerLabel, new GridBagConstraints(-1, 1, 0, 1, 1.0D, 0.0D, 17, 2, new Insets(2, 5, 2, 5), 0, 0));
    contentPanel.add(listScroll, new GridBagConstraints(0, 2, 2, 3, 1.0D, 1.0D, 10, 1, new Insets(2, 5, 2, 5), 216, 168));
    listScroll.setViewportView(resultList);
    resultList.addMouseListener(this);
    listModel = new SearchResultListModel(resultList, results, true, false, true);
    renderer = new ContactCellRenderer(listModel);
    resultList.setCellRenderer(renderer);
    resultList.setModel(listModel);
    listModel.setItems(results);
  }

  /**
   * Maps each selected index back into results. For example, with expandGroups on, selecting user
   * A and a group whose fetch returns three members gives four entries. Duplicates are kept, and a
   * null member array adds nothing. It returns null, not an empty array, when nothing is selected.
   */
  public final iIMPrincipal[] getSelectedPrincipals()
  {
    // Unused local.
    Object tempStr = null;
    int indices[] = resultList.getSelectedIndices();
    Vector selectedvalues = new Vector();
    if(indices.length > 0)
    {
      for(int i = 0; i < indices.length; i++)
      {
        iIMPrincipal p = (iIMPrincipal)results.elementAt(indices[i]);
        if(expandGroups)
        {
          // Users are kept as is; every other principal is treated as a group and its UID is
          // looked up on the server.
          if(p instanceof iIMUser)
            selectedvalues.addElement(p);
          else
          {
            iIMUser members[] = ServerGroupManager.fetchGroupUsers(p.getUID());
            if(members != null)
            {
              for(int j = 0; j < members.length; j++)
                selectedvalues.addElement(members[j]);

            }
          }
          // Skips the plain add below, which only runs when expandGroups is off.
          continue;
        }
        selectedvalues.addElement(p);
      }

      iIMPrincipal[] Set = new iIMPrincipal[selectedvalues.size()];
      selectedvalues.copyInto(Set);
      return Set;
    } else
    {
      return null;
    }
  }

  /**
   * The selected results as rooms, for a dialog listing rooms; null when nothing is selected.
   */
  public final Room[] getChosenRooms()
  {
    int indices[] = resultList.getSelectedIndices();
    if(indices.length == 0)
      return null;
    Room rooms[] = new Room[indices.length];
    for(int i = 0; i < indices.length; i++)
      rooms[i] = (Room)results.elementAt(indices[i]);
    return rooms;
  }

  public final iIMPrincipal[] getAllPrincipals()
  {
    // Returns every result in sorted order, whatever is selected.
    iIMPrincipal Set[] = new iIMPrincipal[results.size()];
    results.copyInto(Set);
    System.out.println(results);
    return Set;
  }

  public final void closeDialog()
  {
    setVisible(false);
    dispose();
  }

  public final void mouseClicked(MouseEvent e)
  {
    // A double-click closes the dialog the same way OK does, keeping the clicked selection.
    if(e.getClickCount() > 1)
      closeDialog();
  }

  public final void mousePressed(MouseEvent e)
  {
  }

  public final void mouseReleased(MouseEvent e)
  {
  }

  public final void mouseEntered(MouseEvent e)
  {
  }

  public final void mouseExited(MouseEvent e)
  {
  }

  public final void actionPerformed(ActionEvent e)
  {
    // Cursor 3 is WAIT_CURSOR while the command runs; cursor 0 restores the default.
    setCursor(new Cursor(3));
    Object source = e.getSource();
    String command = e.getActionCommand();
    // Commands are matched against the literals "ok", "cancel" and "help"; any other command does
    // nothing but toggle the cursor.
    if(command == "ok")
      closeDialog();
    else
    if(command == "cancel")
    {
      // Clearing the selection before closing makes the selection getters return null, which marks
      // a cancel.
      resultList.clearSelection();
      closeDialog();
    } else
    if(command == "help")
      HelpLauncher.showHelp("selectcontacts");
    setCursor(new Cursor(0));
  }
}
