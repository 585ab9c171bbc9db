/*
 * Shows the buddy list as a Swing tree with a hidden root whose children are groups, and turns the
 * current selection into principals, users, names or UIDs. The getters read getSelectionPaths and
 * test each node with instanceof BuddyListTreeNode and its type code: type 6 nodes carry one
 * principal, and type 1 nodes carry sub-principals. Whether a group is expanded is kept in
 * BuddyGroups. The expansion listener methods write that state, and the constructor, reloadTree
 * and reloadNodesNamed read it back to expand rows again. deleteSelectedItems checks the whole
 * selection before it removes any node from the DefaultTreeModel.
 */
package unnamed;

import com.meltatra.im.net.iIMGroup;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMUser;
import com.meltatra.im.util.SafeResourceBundle;
import com.meltatra.im.util.StringUtility;

import java.util.LinkedList;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * this is the Buddy List tree
 */

class BuddyListTree extends JTree implements TreeSelectionListener,
	 TreeExpansionListener {

	/**
	 * Shared by all instances; it supplies the localized texts of the warning and confirmation
	 * dialogs in deleteSelectedItems.
	 */
	private static  SafeResourceBundle bundle =
	 new SafeResourceBundle("com.meltatra.im.client.swing.communicator.communicator") ;
	private JScrollPane scrollPane;
	/**
	 * Rebuilt by each getSelectedUsers call and filled through addSelectedUser, which checks it
	 * for duplicates; it keeps the last result until the next call.
	 */
	private LinkedList selectedUsers;

	/**
	 * constructor; creates an instance of a buddy list tree and expands the groups marked as expanded
	 * 
	 * @param model the tree model, which is also notified before nodes expand
	 */
	public BuddyListTree( BuddyListTreeModel model) {
		super(model);
		// With the root hidden, row i right after construction is the root's child i, which the
		// loop below relies on.
		setRootVisible(false);
		// Walks the groups from last to first, because expanding a group inserts rows below it and
		// would otherwise shift later groups. With three groups, row 2 is expanded before row 1,
		// and row 1 still names the second group.
		for (int i = treeModel.getChildCount(treeModel.getRoot()) - 1; i > -1; i--)
			if (BuddyGroups.isGroupExpanded(treeModel.getChild(treeModel
				 .getRoot(), i).toString())) {
				ImManager.debugLog("BuddyListTree.<init>: expanding row "
					 + i + " of the tree");
				expandRow(i);
			}
		// Both listeners are added after the initial expansion, so the model is not notified for
		// those rows and setGroupExpanded is not called for them.
		addTreeWillExpandListener(model);
		addTreeExpansionListener(this);
		// These settings go to the shared ToolTipManager, so the 1500 ms delays apply to every
		// component that uses it, not only this tree.
		ToolTipManager.sharedInstance().setLightWeightPopupEnabled(true);
		ToolTipManager.sharedInstance().setInitialDelay(1500);
		ToolTipManager.sharedInstance().setReshowDelay(1500);
		// A JTree shows tooltips only after it is registered with the manager.
		ToolTipManager.sharedInstance().registerComponent(this);
	}

	/**
	 * returns a list of selected principals in this tree, or null if none of the selected nodes holds a principal
	 */

	public final Object[] getSelectedPrincipals() {
		if (getSelectionCount() <= 0)
			return null;
		TreePath[] selectedPaths = getSelectionPaths();
		Object receivers[] = null;
		LinkedList receiverList = new LinkedList();
		for (int i = 0; i < selectedPaths.length; i++) {
			Object selectedObject = selectedPaths[i].getLastPathComponent();
			// Only type 6 nodes contribute; a selection of groups alone gives null rather than an
			// empty array.
			if (selectedObject instanceof BuddyListTreeNode)
				if (((BuddyListTreeNode) selectedObject)
					 .hasType(6))
					receiverList
						 .add(((BuddyListTreeNode) selectedObject)
							.getPrincipal());
		}
		if (receiverList.size() == 0)
			return null;
		return (iIMPrincipal[]) receiverList
			 .toArray(new iIMPrincipal[receiverList.size()]);
	}

	/**
	 * Looks only at getSelectionPath, the first selected path. It returns that node's principal
	 * only for type 6, so any other node gives null even if later selected nodes hold principals.
	 */
	public final iIMPrincipal getSelectedPrincipal() {
		if (getSelectionCount() <= 0)
			return null;
		else {
			Object selectedObject = getSelectionPath()
				 .getLastPathComponent();
			if (selectedObject instanceof BuddyListTreeNode
				 && ((BuddyListTreeNode) selectedObject).hasType(6))
				return ((BuddyListTreeNode) selectedObject)
					 .getPrincipal();
			return null;
		}
	}

	/**
	 * returns the selected users; selected groups and lists are resolved into the users they contain, and each user
	 * is listed only once
	 */

	public final iIMUser[] getSelectedUsers() {
		if (getSelectionCount() <= 0)
			return null;
		iIMUser selectedUsersArray[] = null;
		TreePath[] selectedPaths = getSelectionPaths();

		selectedUsers = new LinkedList();

		for (int i = 0; i < selectedPaths.length; i++) {
			// Removes the selected descendants of this path from the tree's selection and leaves
			// the path itself selected.
			removeDescendantSelectedPaths(selectedPaths[i],false);
			Object selectedObject = selectedPaths[i].getLastPathComponent();
			if (selectedObject instanceof BuddyListTreeNode) {
				BuddyListTreeNode buddyListTreeNode = (BuddyListTreeNode) selectedObject;
				// A type 6 node adds its own principal and a type 1 node adds each sub-principal.
				// addSelectedUser then resolves groups into users and skips duplicates, so a user
				// chosen both directly and through a group appears once.
				if (buddyListTreeNode.hasType(6))
					addSelectedUser(buddyListTreeNode
						.getPrincipal());
				else if (buddyListTreeNode.hasType(1)) {
					iIMPrincipal subPrincipals[] = buddyListTreeNode
						 .getSubPrincipals();
					if (subPrincipals != null) {
						for (int j = 0; j < subPrincipals.length; j++)
							addSelectedUser(subPrincipals[j]);

					}
				}
			}
		}

		// When the selection holds no users, the result is an empty array, not null.
		selectedUsersArray = new iIMUser[selectedUsers.size()];
		selectedUsers.toArray(selectedUsersArray);
		return selectedUsersArray;
	}
	/**
	 * A server group is expanded through ServerGroupManager into its member users, and each user
	 * is added only if the list does not yet contain it. Principals that are neither groups nor
	 * users are ignored.
	 */
	private final void addSelectedUser(iIMPrincipal existingPrincipal) {
		if (existingPrincipal instanceof iIMGroup) {
			iIMGroup group = (iIMGroup) existingPrincipal;
			iIMUser groupUsers[] = ServerGroupManager.getGroupUsers(group);
			if (groupUsers == null || groupUsers.length <= 0)
				return;

			for (int j = 0; j < groupUsers.length; j++)
				if (!selectedUsers.contains(groupUsers[j]))
					selectedUsers.add(groupUsers[j]);

		}
		else if (existingPrincipal instanceof iIMUser)
			// not yet in list?
			if (!selectedUsers.contains(existingPrincipal))
				selectedUsers.add(existingPrincipal);
	}

	/**
	 * returns the selected name (buddy or group name) from this list
	 * 
	 * @return <code>String</code>
	 */
	public final String getSelectedName() {
		if (getSelectionCount() <= 0)
			return null;
		String selectedName = null;
		// Uses the first selected path only; a node that is not a BuddyListTreeNode gives null.
		Object selectedObject = getSelectionPath().getLastPathComponent();
		if (selectedObject instanceof BuddyListTreeNode) {
			selectedName = ((BuddyListTreeNode) selectedObject)
				 .getIdentifier();
		}
		return selectedName;
	}

	/**
	 * returns the selected names (buddy or group names) from this list
	 * 
	 * @return <code>String[]</code>
	 */
	public final String[] getSelectedNames() {
		if (getSelectionCount() <= 0)
			return null;
		TreePath[] selectedPaths = getSelectionPaths();
		// Has one slot per selected path, in selection order; slots whose node is not a
		// BuddyListTreeNode stay null, so callers must check each entry.
		String receivers[] = new String[selectedPaths.length];
		Object selectedObject;
		for (int i = 0; i < selectedPaths.length; i++) {
			selectedObject = selectedPaths[i].getLastPathComponent();
			if (selectedObject instanceof BuddyListTreeNode)
				receivers[i] = ((BuddyListTreeNode) selectedObject)
					 .getIdentifier();
			else
				receivers[i] = null;
		}
		return receivers;
	}

	/**
	 * returns the UIDs represented by the selected nodes in this tree
	 */
	public final String[] getSelectedUids() {
		if (getSelectionCount()<=0) return null ;
		TreePath[] selectedPaths=getSelectionPaths() ;
		Object selectedObject ;
		LinkedList receivers = new LinkedList() ;
		for (int i=0;i<selectedPaths.length;i++) {
			selectedObject = selectedPaths[i].getLastPathComponent() ;
			if (selectedObject instanceof BuddyListTreeNode) {
				BuddyListTreeNode node = ((BuddyListTreeNode) selectedObject) ;
				// Type 1 nodes give the UIDs of their sub-principals, and any other type gives its
				// own principal's UID. Unlike getSelectedUsers, duplicates are kept.
				if (node.getNodeType()==1) {
					iIMPrincipal subPrincipals[] = node.getSubPrincipals();
					if (subPrincipals!= null) {
						for (int j=0 ; j< subPrincipals.length ; j++) {
							receivers.add( subPrincipals[j].getUID()) ;
						}
					}
				} else {
					receivers.add( node.getPrincipal().getUID()) ;
				}	
			} 
		}
		// Returns null, not an empty array, when no node yielded a UID.
		if (receivers.size()>0) {
			return (String[]) receivers.toArray(new String[receivers.size()]) ;
		}
		return null ;
	}

	/**
	 * Returns the identifier of the node shown at the given visible row, or null when that node is
	 * not a BuddyListTreeNode.
	 */
	public final String getNameAtRow(int row) {
		String name = null;
		TreePath path = getPathForRow(row);
		Object o = path.getLastPathComponent();
		if (o instanceof BuddyListTreeNode) {
			BuddyListTreeNode node = (BuddyListTreeNode) o;
			name = node.getIdentifier();
		}
		return name;
	}

	/**
	 * deletes the selected item(s) from the buddy list tree; deleting a buddy list group asks for confirmation
	 */

	public final void deleteSelectedItems() {
		ImManager.debugLog("DEBUG BuddyListTree.deleteSelectedItems()");

		if (isSelectionEmpty()) {
			JOptionPane.showMessageDialog(this, bundle
				 .getString("First_select_a_user_or_contact_group"));
			return;
		}
		int nGroupsToBeDeleted = 0;
		TreePath selectedPaths[] = getSelectionPaths();
		boolean correctNodes = true;
		// This first pass checks every path before anything is removed, so a refused selection
		// leaves the tree unchanged.
		for (int n = 0; n < selectedPaths.length; n++) {
			TreePath parentTreePath = selectedPaths[n].getParentPath();
			// A node whose parent is not the root and has type 2 counts as a server group member,
			// and then the whole selection is refused.
			if (parentTreePath != null
				 && parentTreePath.getLastPathComponent() != treeModel
					.getRoot()
				 && ((BuddyListTreeNode) parentTreePath
					.getLastPathComponent()).hasType(2)) {
				correctNodes = false;
				break;
			}
			Object o = selectedPaths[n].getLastPathComponent();
			if (o instanceof BuddyListTreeNode
				 && ((BuddyListTreeNode) o).getNodeType() == 1) {
				nGroupsToBeDeleted++;
			}
		}
		if (!correctNodes) {
			JOptionPane
				 .showMessageDialog(
					this,
					bundle
						 .getString("BuddyListPanel_Selection_contains_a_server_group_member"));
			return;
		}
		// At least one group must remain, so the selection is refused when the selected group
		// count reaches the number of groups. With three groups, selecting all three is refused,
		// while selecting two goes ahead.
		int nGroups = BuddyGroups.getGroupNames().length;
		if (nGroupsToBeDeleted >= nGroups) {
			JOptionPane
				 .showMessageDialog(
					this,
					bundle
						 .getString("BuddyListPanel_You_need_at_least_one_group"));
			return;
		}
		// remove the selected items from the tree
		MutableTreeNode selectedMutableTreeNode;
		for (int n = 0; n < selectedPaths.length; n++) {
			ImManager
				 .debugLog("BuddyListPanel.deleteSelectedItems(): selectedPaths[n].getLastPathComponent().getClass(): "
					+ selectedPaths[n].getLastPathComponent().getClass()
						 .getName());
			selectedMutableTreeNode = (MutableTreeNode) selectedPaths[n]
				 .getLastPathComponent();
			if (selectedMutableTreeNode instanceof BuddyListTreeNode) {
				BuddyListTreeNode buddyListTreeNode = (BuddyListTreeNode) selectedMutableTreeNode;
				switch (buddyListTreeNode.getNodeType()) {
					case 1:
						// Each group asks on its own. Answering No skips both removeGroup and the
						// removal from the model, while the other selected items are still
						// deleted.
						int optionPanelResponse = JOptionPane
							 .showConfirmDialog(
								this,
								StringUtility
									 .substitute(
										bundle
											 .getString("BuddyListPanel_Confirm_BuddyListGroup_deletion"),
										"__MACRO__",
										buddyListTreeNode
											 .toString()),
								bundle
									 .getString("Confirm_Delete"),
								JOptionPane.YES_NO_OPTION);
						if (optionPanelResponse != JOptionPane.YES_OPTION)
							continue;
						BuddyGroups.removeGroup(buddyListTreeNode
							 .getIdentifier());
						break;
					// Nodes other than type 1 are removed from the tree without any BuddyGroups
					// update.
					default:
						break;
				}
			}
			// remove any descendants from the list of selected paths
			removeDescendantSelectedPaths(selectedPaths[n], true);
			((DefaultTreeModel) treeModel)
				 .removeNodeFromParent(selectedMutableTreeNode);
		}
	}

	/**
	 * looks for the given principal among the rows of the tree and logs the paths where it is found
	 * 
	 * @param principal the principal to look for
	 */
	public final void updateElement(iIMPrincipal principal) {

		TreePath[] allPaths;
		Vector results = new Vector();

		if (principal == null)
			return;

		// Only visible rows are searched, so principals inside collapsed groups are not found.
		allPaths = getPathBetweenRows(0, getRowCount() - 1);

		for (int i = 0; i < allPaths.length; i++) {
			// Matching relies on equals between the node and the principal, and a match is only
			// logged; the method changes nothing.
			if (allPaths[i].getLastPathComponent().equals(principal)) {
				ImManager.debugLog("BuddyListTree.updateElement(): found element in " + i + "th path");
				ImManager.debugLog("BuddyListTree.updateElement(): allPaths[" + i
				 + "].getPathComponent(0).getClass(): "
				 + allPaths[i].getPathComponent(0).getClass().getName());
			}
		}
	}

	/**
	 * reloads the buddy list tree from its model and expands again the groups that are marked as expanded
	 */
	public final void reloadTree() {
		MutableTreeNode rootNode = (MutableTreeNode) ((DefaultTreeModel) treeModel)
			 .getRoot();
		BuddyListTreeNode buddyListTreeNode;

		((DefaultTreeModel) treeModel).reload();
		// After reload() every group is reloaded and then expanded again from the last row to the
		// first. This keeps each remaining group's row number equal to its child index.
		for (int i = treeModel.getChildCount(rootNode) - 1; i > -1; i--) {
			buddyListTreeNode = (BuddyListTreeNode) rootNode.getChildAt(i);
			((DefaultTreeModel) treeModel).reload(buddyListTreeNode);
			if (BuddyGroups.isGroupExpanded(buddyListTreeNode.toString())) {
				ImManager.debugLog("BuddyListTree.reload(): expanding row " + i
					 + " of the tree");
				expandRow(i);
			}
		}

	}

	/**
	 * Reloads each top-level node whose identifier matches name. It expands by path rather than by
	 * row, because other expanded groups may shift the row numbers.
	 */
	public final void reloadNodesNamed(String name) {
		MutableTreeNode rootNode = (MutableTreeNode) ((DefaultTreeModel) treeModel)
			 .getRoot();
		BuddyListTreeNode buddyListTreeNode;

		for (int i = 0; i < rootNode.getChildCount(); i++) {
			if (rootNode.getChildAt(i) instanceof BuddyListTreeNode) {
				buddyListTreeNode = (BuddyListTreeNode) rootNode.getChildAt(i);
				// The identifier is compared by value, so any equal String matches.
				if (buddyListTreeNode.getIdentifier() == name
					 || (name != null && name.equals(buddyListTreeNode.getIdentifier()))) {
					((DefaultTreeModel) treeModel).reload(buddyListTreeNode);
					if (BuddyGroups.isGroupExpanded(name))
						expandPath(new TreePath(new Object[] {rootNode, buddyListTreeNode}));
				}
			}
		}
	}

	public final void valueChanged(TreeSelectionEvent e) {
	}

	/**
	 * A type 1 group records its collapsed state in BuddyGroups. A type 2 node is marked not
	 * expanded and loses its children, so they have to be built again when it next expands.
	 */
	public final void treeCollapsed(TreeExpansionEvent e) {
		TreePath expandedPath = e.getPath();
		if (expandedPath.getLastPathComponent() instanceof BuddyListTreeNode) {
			BuddyListTreeNode buddyListTreeNode = (BuddyListTreeNode) expandedPath
				 .getLastPathComponent();
			switch (buddyListTreeNode.getNodeType()) {
				case 1:
					BuddyGroups.setGroupExpanded(buddyListTreeNode
						 .getIdentifier(), false);
					break;
				case 2:
					ImManager.debugLog("BuddyListTree.treeCollapsed(): "
						 + buddyListTreeNode.toString() + "\n");
					buddyListTreeNode.setExpanded(false);
					buddyListTreeNode.clearChildren();
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Only type 1 groups record their expansion here; other node types get no handling on expand.
	 */
	public final void treeExpanded(TreeExpansionEvent e) {
		TreePath expandedPath = e.getPath();
		if (expandedPath.getLastPathComponent() instanceof BuddyListTreeNode) {
			BuddyListTreeNode buddyListTreeNode = (BuddyListTreeNode) expandedPath
				 .getLastPathComponent();
			switch (buddyListTreeNode.getNodeType()) {
				case 1:
					BuddyGroups.setGroupExpanded(buddyListTreeNode
						 .getIdentifier(), true);
					break;
				default:
					break;
			}
		}
	}
}
