/*
 * Contact-list panel made of a BuddyListTree in a scroll pane, with an optional toolbar of
 * add-contact, new-group and delete buttons. The panel is the listener for button actions, mouse,
 * keys and drag-and-drop. It sends each request either to the Communicator controller (dialogs,
 * context menu, group membership) or to the tree and the shared BuddyGroups store. Group edits
 * change both BuddyGroups and the tree model, so the tree order follows the store's group indexes.
 * Most edits end in refreshTree(true) or ImManager.saveUserSettings, which reload the tree and
 * persist it. Drags start from the tree, and drops are handled on the tree (move to a group) or on
 * the delete button (remove).
 */
package unnamed;

import com.meltatra.im.client.iIM;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMUser;
import com.meltatra.im.util.PlatformUtil;
import com.meltatra.im.util.SafeResourceBundle;
import com.meltatra.im.util.StringUtility;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Implements both the drag-source and the drop-target listener, which is why dragEnter, dragExit
 * and dropActionChanged each appear twice with different event types.
 */
public class BuddyListPanel extends BasePanel implements 
                                        ActionListener,
                                        MouseListener,
                                        DragSourceListener,
                                        DragGestureListener,
                                        DropTargetListener,
                                        KeyListener
{
  /**
   * Receives refreshSelection, showContextMenu, openContactDialog, newGroup and addUsersToGroup
   * calls from this panel's handlers.
   */
  private Communicator controller;
  private BuddyButtonPanel contactModel;

  /**
   * Static, so all panels share one bundle; it supplies tooltips, mnemonics and the
   * duplicate-group dialog texts.
   */
  static SafeResourceBundle resources = new SafeResourceBundle("com.meltatra.im.client.swing.communicator.communicator");


  private JScrollPane    scrollPane = new JScrollPane();
  private BuddyListTree tree;
  /**
   * Kept as a field so changeFont can reapply the font settings to the same renderer the tree
   * uses.
   */
  private BuddyTreeCellRenderer treeCellRenderer = null;

  private JToolBar toolBar = new JToolBar();
  private JButton          addUserButton    = new JButton();
  private JButton          createGroupButton  = new JButton();
  private JButton          deleteButton   = new JButton();



  /**
   * buildUi must run before the drag-and-drop setup, because it creates the tree that the gesture
   * recognizer and drop targets attach to.
   */
  public BuddyListPanel(Communicator controller, BuddyButtonPanel contactModel) {
      ImManager.debugLog("DEBUG: BuddyListPanel.<init>");
      this.controller = controller;
      this.contactModel = contactModel;
      buildUi();
      // On a Mac running JDK 1.3 no gesture recognizer or drop targets are installed, so there is
      // no dragging from the tree and no dropping on it or on the delete button.
      if (! (PlatformUtil.isMac() && PlatformUtil.isJDK1_3())) {
          // Copy or move gestures on the tree call dragGestureRecognized on this panel.
          DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(tree, DnDConstants.ACTION_COPY_OR_MOVE, this);
          new DropTarget(tree, this);
          new DropTarget(deleteButton, this);
      }
  }

  /**
   * Starts from the renderer's current font, or Dialog at 10 points if it has none. It then
   * derives a plain font at the size from the user settings, and uses the configured color for
   * both selected and unselected text.
   */
  private final void applyRendererFont(BuddyTreeCellRenderer treeCellRenderer) {
            //Apply font for the treeCellRenderer
            java.awt.Font textRendFont = null;
            if (treeCellRenderer.getFont() == null) {
                ImManager.debugLog("treeCellRenderer.getFont() was null");
                textRendFont = new java.awt.Font("Dialog", 0, 10);
                ImManager.debugLog("treeCellRenderer.getFont() 1: " +
                this.treeCellRenderer.getFont());
            } else {
                textRendFont = treeCellRenderer.getFont();
            }

            java.util.Properties prop = ClientPolicy.getUserSettings();

            // deriveFont(int, float) sets the style and the size together, so any bold or italic
            // in the base font is dropped; for example, a setting of 12 gives a plain 12-point
            // font of the base family.
            textRendFont = textRendFont.deriveFont(java.awt.Font.PLAIN,
                                                   new Integer(ConfigStore.getCommFontSize(prop)).
                                                   floatValue());
            java.awt.Color textRendColor = ConfigStore.getCommFontColor(prop);
            treeCellRenderer.setTextSelectionColor(textRendColor);
            treeCellRenderer.setTextNonSelectionColor(textRendColor);
            treeCellRenderer.setFont(textRendFont);
    }

  private final void buildUi() {
      //Setup the treeCellRenderer, panel layout, constraints, etc.
      tree = new BuddyListTree(new BuddyListTreeModel());
      // The key listener is what makes Delete and Backspace remove the selected nodes.
      tree.addKeyListener(this);

      treeCellRenderer = new BuddyTreeCellRenderer();
      // The font is applied before the renderer is installed on the tree further down, so the
      // first paint already uses the user's size and color.
      applyRendererFont(treeCellRenderer);

      this.setLayout(new GridBagLayout());
      Insets inset_1 = new Insets(0,2,0,2);

      scrollPane.setOpaque(true);
      // Grid cell 0,0 with weights 1.0 lets the scroll pane take all extra space, while the
      // toolbar in row 1 has zero weight and keeps its natural size.
      this.add(scrollPane, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0,
           GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(2,5,2,5),
           0, 0) );

      tree.setCellRenderer(treeCellRenderer);
      scrollPane.setViewportView(tree);

      toolBar.setFloatable(false);
      toolBar.setOrientation(SwingConstants.HORIZONTAL);
      // Right-to-left layouts anchor the toolbar bottom-left; left-to-right layouts anchor it
      // bottom-right.
      if(!WindowUtil.isLeftToRight()) {
          this.add(toolBar, new GridBagConstraints( 0, 1, 1, 1, 0.0, 0.0,
               GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, new Insets(0,0,0,0),
               0, 0) );
      } else {
          this.add(toolBar, new GridBagConstraints( 0, 1, 1, 1, 0.0, 0.0,
               GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(0,0,0,0),
               0, 0) );
      }

      // Buttons get their setup and listeners only when showToolbar is set; removeListeners,
      // mouseEntered, mouseExited and actionPerformed test the same flag before touching them.
      if(ImManager.showToolbar) {
        addUserButton.setHorizontalTextPosition(SwingConstants.CENTER);
        addUserButton.setVerticalTextPosition(SwingConstants.BOTTOM);
        addUserButton.setVerticalAlignment(SwingConstants.BOTTOM);
        addUserButton.setToolTipText(resources.getString("lstBuddy_add_user"));
        String mnemonic = resources.getString("lstBuddy_add_user_M");
        // Only the first character of the resource string becomes the mnemonic; a null or empty
        // string leaves the button without one.
        if ( (mnemonic != null) && (mnemonic.length() > 0) ) {
          addUserButton.setMnemonic(mnemonic.charAt(0));
        }
        addUserButton.setIcon(IconLoader.loadIcon("/com/meltatra/im/client/images/adduser.gif", this));
        addUserButton.setRolloverIcon(IconLoader.loadIcon("/com/meltatra/im/client/images/adduser.gif", this));
        // Borders start hidden, and the mouseEntered and mouseExited handlers show them only while
        // the pointer is over a button.
        addUserButton.setBorderPainted(false);
        addUserButton.setFocusPainted(false);
        addUserButton.setMargin(inset_1);
        toolBar.add(addUserButton);

        createGroupButton.setHorizontalTextPosition(SwingConstants.CENTER);
        createGroupButton.setVerticalTextPosition(SwingConstants.BOTTOM);
        createGroupButton.setVerticalAlignment(SwingConstants.BOTTOM);
        createGroupButton.setToolTipText(resources.getString("lstBuddy_create_group"));
        String mnem = resources.getString("lstBuddy_create_group_M");
        if ( (mnem != null) && (mnem.length() > 0) ) {
          createGroupButton.setMnemonic(mnem.charAt(0));
        }
        createGroupButton.setIcon(IconLoader.loadIcon("/com/meltatra/im/client/images/addgroup.gif", this));
        createGroupButton.setRolloverIcon(IconLoader.loadIcon("/com/meltatra/im/client/images/addgroup.gif", this));
        createGroupButton.setBorderPainted(false);
        createGroupButton.setFocusPainted(false);
        createGroupButton.setMargin(inset_1);
        toolBar.add(createGroupButton);

        deleteButton.setHorizontalTextPosition(SwingConstants.CENTER);
        deleteButton.setVerticalTextPosition(SwingConstants.BOTTOM);
        deleteButton.setVerticalAlignment(SwingConstants.BOTTOM);
        deleteButton.setToolTipText(resources.getString("lstBuddy_delete_selected"));
        mnemonic = resources.getString("lstBuddy_delete_selected_M");
        if ( (mnemonic != null) && (mnemonic.length() > 0) ) {
          deleteButton.setMnemonic(mnemonic.charAt(0));
        }
        deleteButton.setIcon(IconLoader.loadIcon("/com/meltatra/im/client/images/delete.gif", this));
        deleteButton.setRolloverIcon(IconLoader.loadIcon("/com/meltatra/im/client/images/delete.gif", this));
        deleteButton.setBorderPainted(false);
        deleteButton.setFocusPainted(false);
        deleteButton.setMargin(inset_1);
        toolBar.add(deleteButton);

        addUserButton.setRolloverEnabled(true);
        deleteButton.setRolloverEnabled(true);
        createGroupButton.setRolloverEnabled(true);

        addUserButton.addMouseListener(this); // to turn on/off border paint
        deleteButton.addMouseListener(this); // to turn on/off border paint
        createGroupButton.addMouseListener(this); // to turn on/off border paint

        addUserButton.addActionListener(this);
        deleteButton.addActionListener(this);
        createGroupButton.addActionListener(this);
      }


      // This tree mouse listener drives the selection refresh, double-click actions and the
      // right-click context menu.
      tree.addMouseListener(this);

      // for scrollbar repaint
      scrollPane.getVerticalScrollBar().addMouseListener(this);
  }

  
	public final void setToolBarVisible(boolean visible) {
		toolBar.setVisible(visible);
    }
	


  /**
   * Detaches the key listener and, in toolbar mode, the buttons' mouse and action listeners.
   */
  public final void removeListeners() {
        tree.removeKeyListener(this);
        if(ImManager.showToolbar) {
          addUserButton.removeMouseListener(this);
          deleteButton.removeMouseListener(this);
          createGroupButton.removeMouseListener(this);

          addUserButton.removeActionListener(this);
          deleteButton.removeActionListener(this);
          createGroupButton.removeActionListener(this);
        }
  }


  /**
   * Empties the displayed tree first, then resets the shared BuddyGroups store with true.
   */
  public final void resetAll() {
    clearTree();
    BuddyGroups.reset(true);
  }

  /**
   * Installs a fresh empty BuddyListTreeModel instead of editing the old one; does nothing when
   * the tree has not been built.
   */
  public final void clearTree() {
    if ( tree != null ) {
      tree.clearSelection();
      tree.setModel(new BuddyListTreeModel());
    }
  }







  public final void onSettingsChanged() {
  }

  /**
   * The two log lines only record the current settings. The renderer is then updated, and
   * refreshTree(false) reloads the rows so they are drawn in the new font without saving settings.
   */
  public final void changeFont() {
    ImManager.debugLog("BuddyListPanel.changeFont(): iIMPropsUtil.getCommunicatorFontSize(CurrentUserManager.getCurrentUserProperties()): "+
                       ConfigStore.getCommFontSize(ClientPolicy.getUserSettings()));

    ImManager.debugLog("BuddyListPanel.changeFont(): iIMPropsUtil.getCommunicatorFontColor(CurrentUserManager.getCurrentUserProperties()): "+
                       ConfigStore.getCommFontColor(ClientPolicy.getUserSettings()).toString());
    applyRendererFont(treeCellRenderer);
    refreshTree(false);            
  }

  /**
   * Takes every member from BuddyGroups and returns them sorted by StringUtility.sort, so
   * alertSelection and sendSelectionToIM receive the contacts in sorted order.
   */
  public final iIMPrincipal[] getAllPrincipals() {
      Object[] objs = BuddyGroups.getAllMembers();
      return (iIMPrincipal[])StringUtility.sort(objs);
  }


  public final String getSelectedName() {
    if (tree != null) {
        return tree.getSelectedName();
    } else {
    	return null;
    }
  }

  /**
   * Returns silently when nothing is selected, when the selected object is not a
   * BuddyListTreeNode, or when its node type is not 1. Otherwise it records the state in
   * BuddyGroups under the node's identifier as well as expanding or collapsing the path in the
   * view.
   */
  public final void setSelectedGroupExpanded(boolean expand) {
      TreePath path = tree.getSelectionPath();
      //Find out if the selected item is a group, if not exit
      if (path == null)
          return;
      Object lastObj = path.getLastPathComponent();
      if (!(lastObj instanceof BuddyListTreeNode))
          return;
      BuddyListTreeNode treeNode = (BuddyListTreeNode)lastObj;
      if (!(treeNode.getNodeType() == 1))
          return;

      BuddyGroups.setGroupExpanded(treeNode.getIdentifier(), expand);
      if (expand) {
        tree.expandPath(path);
      } else {
        tree.collapsePath(path);
      }
  }

  public final void startChatWithSelection() {
      ImManager.debugLog("BuddyListPanel.handleListChat(): Starting new chat");
      // Each selected user is passed to iIM.updateChatPrincipals as one array.
      iIMUser[] users = tree.getSelectedUsers();
      iIM.updateChatPrincipals(users);
  }


  public final void alertSelection() {
    ImManager.debugLog("DEBUG BuddyListPanel.handleListAlert()");
    iIMUser[] users = tree.getSelectedUsers();
    iIMPrincipal[] princs = getAllPrincipals();
    // Sends the selected users, the full sorted contact list and the mode value 1.
    iIM.deliverPrincipalUpdate(users, princs, 1);
  }

  /**
   * Copies the selected users and all principals into Vectors in array order; a null array leaves
   * its Vector null, so updatePoll can receive null for either argument. For example, 2 selected
   * users and 5 contacts give bStored size 2 and bContacts size 5.
   */
  public final void sendSelectionToIM() {
    iIMUser[] users = tree.getSelectedUsers();
    iIMPrincipal[] princs = getAllPrincipals();

    java.util.Vector bContacts = null;
    java.util.Vector bStored   = null;

    if (users != null) {
      bStored = new java.util.Vector(users.length);
      for(int i = 0; i < users.length; i++) {
        bStored.addElement(users[i]);
      }
    }
    if (princs != null) {
      bContacts = new java.util.Vector(princs.length);
      for(int i = 0; i < princs.length; i++) {
          bContacts.addElement(princs[i]);
      }
    }
    iIM.updatePoll(bContacts, bStored);
  }

  public final void keyTyped(KeyEvent e) {}

  public final void keyReleased(KeyEvent e) {}

  /**
   * Only Delete and Backspace act here; they remove the selection and then reload and save, the
   * same as the toolbar delete button.
   */
  public final void keyPressed(KeyEvent e) {
        int keyCode = e.getKeyCode();
        if ( (keyCode != KeyEvent.VK_DELETE) &&
              (keyCode != KeyEvent.VK_BACK_SPACE) ) {
          return;
        }
        removeSelectedNodes();
        refreshTree(true);
  }

  /**
   * Clicks on the scrollbar are ignored. Every click on the tree, single or double, first asks the
   * controller to refresh its selection.
   */
  public final void mouseClicked(MouseEvent e) {
      Object source = e.getSource();

      if ( (source instanceof JScrollBar) ) {
          return;
      } else if ( source == tree ) {
        controller.refreshSelection();
        if ( tree.isSelectionEmpty() ) {
            return;
        }
        // A double click on a node of type 4 alerts the selection when the user action mode is 1,
        // and starts a chat otherwise; double clicks on other nodes do nothing.
        if (e.getClickCount() > 1) //Then we have a double click on tree.
        {
          BuddyListTreeNode node = (BuddyListTreeNode)tree.getLeadSelectionPath().getLastPathComponent();
          if (node.hasType(4))
          {
        	  if (ConfigStore.getUserActionMode(ClientPolicy.getUserSettings()) == 1) {
        		  alertSelection();
        	  } else {
        		  startChatWithSelection();
        	  }
          }
        }
      }
  }

  /**
   * A release on the scrollbar only repaints the panel. Otherwise only a right button or
   * popup-trigger release on the tree continues.
   */
  public final void mouseReleased(MouseEvent e) {
    Object source = e.getSource();
    if ( (source instanceof JScrollBar) ) {
        //for scrollbar repaint
      (this).repaint();
      return;
    }

    if ( (!SwingUtilities.isRightMouseButton(e)) &&
          (!e.isPopupTrigger()) ) {
      return;
    }

    if ( source != tree ) {
      return;
    }
    int x = e.getX();
    int y = e.getY();
    // When nothing is selected, the row under the pointer is selected first; if no row is there,
    // getPathForLocation returns null and the selection stays empty before the menu is shown.
    if (tree.isSelectionEmpty()) { //Right click causes no Selected path, so we set one.
        tree.setSelectionPath(tree.getPathForLocation(x, y));
    }
    //Pass popup menu onto GUI controller;
    controller.showContextMenu(tree, e.getPoint());
  }

  public final void mouseEntered(MouseEvent e){
    if(ImManager.showToolbar) {
      if ( e.getSource() == addUserButton ) {
        addUserButton.setBorderPainted(true);
      } else if ( e.getSource() == deleteButton ) {
        deleteButton.setBorderPainted(true);
      } else if ( e.getSource() == createGroupButton ) {
        createGroupButton.setBorderPainted(true);
      }
    }
  }

  public final void mouseExited(MouseEvent e) {
    if(ImManager.showToolbar) {
      if ( e.getSource() == addUserButton ) {
        addUserButton.setBorderPainted(false);
      } else if ( e.getSource() == deleteButton ) {
        deleteButton.setBorderPainted(false);
      } else if ( e.getSource() == createGroupButton ) {
        createGroupButton.setBorderPainted(false);
      }
    }
  }

  public final void mousePressed(MouseEvent e) {
  }

  /**
   * Shows the wait cursor while the handler runs and restores the default cursor after it returns.
   */
  public final void actionPerformed(ActionEvent ae) {
    setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
    // The delete button removes the current tree selection, then reloads and saves; add-user and
    // create-group only open controller dialogs and change nothing here.
    if( ImManager.showToolbar && ae.getSource() == deleteButton ) {
        removeSelectedNodes();
        refreshTree(true);
    } else if ( ImManager.showToolbar && ae.getSource() == addUserButton ) {
        controller.openContactDialog();
    } else if ( ImManager.showToolbar && ae.getSource() == createGroupButton ) {
        controller.newGroup();
    }
    setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );
  }








  /*Other various methods for buddy list control.*/
  /*Reload the buddy tree without saving settings.*/
  public final void refreshBuddies() {
    // Reloads without saving, and does nothing while ImManager.treeRefreshEnabled is false.
    refreshTree(false);
  }

  /*Add a name to the buddy tree.*/

  public final void addNameToTree(String uid) {
    // The tree rebuilds whichever of its nodes carry this uid.
    tree.reloadNodesNamed(uid);
  }

  /**
   * Reloads the nodes for each uid and then saves once after the loop; an empty array still
   * triggers the save.
   */
  public final void addNamesToTree(String[] uid) {
      for (int i = 0; i < uid.length; i++)
      addNameToTree(uid[i]);
    ImManager.saveUserSettings(true, false);
  }

  /**
   * Reloads the buddy tree.
   * @param phatty whether to save the user settings afterwards.
   */
  public final void refreshTree(boolean phatty) {
    // While tree refreshing is globally disabled, this skips both the reload and the save, even
    // when phatty is true.
    if(!ImManager.treeRefreshEnabled) {
      return;
    }
    tree.reloadTree();
    if(phatty) {
      ImManager.saveUserSettings(true, false);
    }
  }
  
   public final void addPrincipal(iIMPrincipal princ) {
     tree.updateElement(princ);
  }

  public final iIMUser[] getSelectedUsers() {
    return tree.getSelectedUsers();
  }

  /**
   * Neither reloads nor saves; callers in this panel follow it with refreshTree(true).
   */
  public final void removeSelectedNodes() {
      tree.deleteSelectedItems();
  }

  public final boolean addGroup(String groupName) {
      // Not in test mode, so a duplicate name shows a dialog, and a success is saved.
      return addGroupNode(groupName, false, true);
  }




  /**
   * A name already in BuddyGroups returns false and changes nothing, with a dialog unless testMode
   * is set. Otherwise the group goes into BuddyGroups first, so indexOfGroup gives the root-child
   * index for the new node, which keeps the tree order in step with the store. The refreshTree
   * flag only controls saving; the tree is not reloaded.
   */
  public final boolean addGroupNode(String groupName, boolean testMode, boolean refreshTree) {
      if ((BuddyGroups.containsGroup(groupName))){
          if (!testMode) {        
              JOptionPane.showMessageDialog(this,
                              resources.getString("A_contact_group_with_that_name_already"));
          }
          return false;
      }
      DefaultTreeModel dm  = (DefaultTreeModel)tree.getModel();
      BuddyGroups.addGroup(groupName);
      BuddyListTreeNode newNode = new BuddyListTreeNode(groupName);
      dm.insertNodeInto(newNode,
                        (MutableTreeNode)dm.getRoot(),
                        BuddyGroups.indexOfGroup(groupName));
      if (refreshTree)
          ImManager.saveUserSettings(true, false);
      return true;
  }


  /**
   * Returns false with a dialog when the target name already exists. Otherwise it renames in
   * BuddyGroups and saves.
   */
  public final boolean renameGroup(String from, String to) {
      if ((BuddyGroups.containsGroup(to))){
          JOptionPane.showMessageDialog(this,
                                resources.getString("A_contact_group_with_that_name_already_1"));
          return false;
      }
      BuddyGroups.renameGroup(from, to);

      // The node that is moved is the last component of the current selection; it is not looked up
      // by the from name.
      TreePath path = tree.getSelectionPath();
      Object lastObj = path.getLastPathComponent();
      if (lastObj instanceof BuddyListTreeNode) {
        BuddyListTreeNode node = (BuddyListTreeNode)lastObj;

        DefaultTreeModel dm  = (DefaultTreeModel)tree.getModel();
        
        ImManager.debugLog("BuddyListPanel.renameBuddyListGroup(): insert renamed node "+
                           node.getIdentifier()+" at index "+BuddyGroups.indexOfGroup(to));
        // The node is detached before being renamed and reinserted at the index BuddyGroups now
        // gives for the new name, so its position follows the store's order.
        dm.removeNodeFromParent(node);
        node.setIdentifier(to);
        ImManager.debugLog("BuddyListPanel.renameBuddyListGroup(): insert renamed node "+
                           node.getIdentifier()+" at index "+BuddyGroups.indexOfGroup(to));
        dm.insertNodeInto(node,
                          (MutableTreeNode)dm.getRoot(),
                          BuddyGroups.indexOfGroup(to));
      }
      ImManager.saveUserSettings(true, false);
      return true;
  }

  /*Determines what group is selected*/

  public final String getSelectedGroupName() {
    // getPathToRoot returns root first, so element 1 is the top-level group above the selection. A
    // selected contact gives its group, a selected group gives itself, and a selected root (path
    // length 1) gives null.
    String identifier = null;
    Object selected = tree.getLastSelectedPathComponent();
    if (!(selected instanceof BuddyListTreeNode))
      return null;
    BuddyListTreeNode node = (BuddyListTreeNode)selected;
    DefaultTreeModel dm  = (DefaultTreeModel)tree.getModel();

    TreeNode []  nodes  = dm.getPathToRoot(node);
    if(nodes != null && nodes.length > 1 &&
       nodes[1] instanceof BuddyListTreeNode ) {
      identifier = ((BuddyListTreeNode)nodes[1]).getIdentifier();
    }
    return identifier;
  }
  
  public final iIMUser getSelectedUser(){
  	// Returns null when nothing is selected, or when the uid's cached principal is not an iIMUser.
  	String selectedUid = tree.getSelectedName();
	
  		
  		if (selectedUid != null){
  			iIMPrincipal user = UserCache.getPrincipalFromUid(selectedUid);
  			if (user instanceof iIMUser){
  			return (iIMUser)user;
  			}
  			else {
  				return null;
  			}
  		}
  		else
  		return null;
  
  }

/**
 * The drag-source callbacks are empty; all of the work happens on the drop side.
 */
public final void dragDropEnd(DragSourceDropEvent dropEvent) {
  }

  public final void dragEnter(DragSourceDragEvent p1) {
  }



  public final void dragExit(DragSourceEvent p1) {
  }

  public final void dragGestureRecognized(DragGestureEvent dge) {
    // Captures the selected principals at the moment the gesture starts and wraps them in a
    // BuddyTransferable. The null cursor lets drag-and-drop choose its default, and this panel
    // receives the drag-source events.
    draggedItems = tree.getSelectedPrincipals();
    dge.startDrag(null, new BuddyTransferable(this, draggedItems), this);
    
  }



  public final void dragOver(DragSourceDragEvent p1) {
  }

  public final void dropActionChanged(DragSourceDragEvent p1) {
  }

  public final void dragEnter(DropTargetDragEvent p1) {
    p1.getSource();
  }

  public final void dragExit(DropTargetEvent p1) {
  }

  public final void dragOver(DropTargetDragEvent p1) {
  }

    /**
     * Handles drops on the two registered targets, the delete button and the tree; drops on any
     * other source are neither accepted nor rejected here.
     */
    public final void drop(DropTargetDropEvent dte) {
        Object source = dte.getSource();
        ImManager.debugLog("BuddyListPanel.drop(): dropTargetDropEvent.getSource().getClass(): "+source.getClass().getName());

        if ((source instanceof DropTarget)) {
            Component dropComponent = ((DropTarget)source).getComponent();

            if (dropComponent == deleteButton) {
                ImManager.debugLog("BuddyListPanel.drop(): target: btnDelete");
                if (!isDropOnDeleteOrTree(dte)) {
                    dte.rejectDrop();
                    return;
                }
                // Removes the current tree selection rather than reading the transferable, then
                // completes the drop and reloads and saves.
                removeSelectedNodes();
                dte.dropComplete(true);
                refreshTree(true);
            } else if (dropComponent == tree) {
                //Determine who we dropped on and do our thing.
                //Get name of the group we are dropping on, etc.

                Point dropPoint = dte.getLocation();
                // Takes the closest row, so a drop below the last row still lands on the nearest
                // one.
                TreePath dropOnPath = tree.getClosestPathForLocation( (int) dropPoint.getX(), (int) dropPoint.getY());
                BuddyListTreeNode dropOnNode = null;
                int pathLength = dropOnPath.getPathCount();
                // Walks from the deepest path component up to index 1, skipping the root, and
                // keeps the first node of type 1. For example, a drop on a contact in path [root,
                // G, contact] yields G.
                for (int i = pathLength - 1; i > 0; i--) {
                    Object obj = dropOnPath.getPathComponent(i);
                            if (   (obj instanceof BuddyListTreeNode)
                                                             &&  ((BuddyListTreeNode)obj).getNodeType() == 1) {
                                    dropOnNode = (BuddyListTreeNode)obj;
                                    break;
                            }
                }
                    if (dropOnNode != null) {    //Move on if we have a drop-on group node.
                        String groupName = dropOnNode.getIdentifier();
                        // Items already in the drop-on group stay where they are.
                        TreePath[] selPaths = tree.getSelectionPaths();
                        if (selPaths != null) {
                            for (int i = 0; i < selPaths.length; i++) {
                                if (selPaths[i].getPathCount() > 1 && selPaths[i].getPathComponent(1) == dropOnNode) {
                                    tree.removeSelectionPath(selPaths[i]);
                                }
                            }
                        }
                        if (tree.isSelectionEmpty()) {
                            dte.rejectDrop();
                            return;
                        }
                                // The remaining selection is added to the target group through the
                                // controller, then removed from its old places, which gives move
                                // behavior; the drop is then completed, reloaded and saved.
                                String uids[] = tree.getSelectedUids();
                                controller.addUsersToGroup(uids,groupName);

                        removeSelectedNodes();
                        dte.dropComplete(true);
                        refreshTree(true);
                    } else {
                        // A drop point with no group node on its path, such as the root alone, is
                        // rejected.
                        dte.rejectDrop();
                    }
            }
        }
    }

    public final void dropActionChanged(DropTargetDragEvent p1) {
    }


    /**
     * True only when the event's DropTarget is attached to the tree; a source that is not a
     * DropTarget gives false.
     */
    public final boolean isDropOnTree(DropTargetEvent dte) {
        Object source = dte.getSource();
        if ((source instanceof DropTarget)) {
            Component dropComponent = ((DropTarget)source).getComponent();
            if (dropComponent == tree) {
                return true;
            }
            if ( (dropComponent == tree) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the drop target is the delete button or the tree, and false for any other
     * component or for a source that is not a DropTarget.
     */
    public final boolean isDropOnDeleteOrTree(DropTargetEvent dte) {
        Object source = dte.getSource();
        if ((source instanceof DropTarget)) {
            Component dropComponent = ((DropTarget)source).getComponent();
            if (dropComponent == deleteButton) {
                return true;
            }
            if (dropComponent == tree) {
                return true;
            }
        }
        return false;
    }

    /**
     * Holds the principals captured by the most recent drag gesture.
     */
    private Object[] draggedItems;



}
