/*
 * A Swing tree model for a buddy list whose group nodes fill in lazily. The root holds one node
 * per group name, and a group's members are fetched only when the tree is about to expand it.
 * treeWillExpand records the expanding group and its members, sorted by status. getChildCount then
 * reports the member count, and getChild creates each missing child node on demand. Once the
 * node's real child count reaches that total, the group is marked expanded and the pending state
 * is cleared. Until then an unexpanded group reports one child, so the tree draws it as
 * expandable.
 */
package unnamed;

import com.meltatra.im.net.iIMGroup;
import com.meltatra.im.net.iIMPrincipal;

import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

class BuddyListTreeModel extends DefaultTreeModel implements TreeWillExpandListener {

    /**
     * The group being filled between treeWillExpand and the getChildCount call that finds all its
     * members attached; null when no expansion is pending.
     */
    private iIMGroup expandingGroup;
    /**
     * Members of expandingGroup sorted by status, indexed by the child index getChild is asked
     * for; null counts as zero members.
     */
    private iIMPrincipal[] expandingMembers;

    public BuddyListTreeModel() {
        super(new DefaultMutableTreeNode("root"));

        // One top-level node per group name, in the order BuddyGroups returns them.
        String[] groupNames = BuddyGroups.getGroupNames();
        for (int i = 0; i < groupNames.length; i++) {
            ((DefaultMutableTreeNode) root).add(new BuddyListTreeNode(BuddyGroups.getGroupNames()[i]));
        }
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.tree.TreeModel#getChild(java.lang.Object, int)
     */
    public final Object getChild(Object parent, int index) {
        // Stays null for an unexpanded group that is not the one being expanded, and for any
        // parent that is neither the root nor a BuddyListTreeNode.
        Object result = null;
        if (parent == root) {
            result = super.getChild(parent, index);
        } else if (parent instanceof BuddyListTreeNode) {
            BuddyListTreeNode parentNode = (BuddyListTreeNode) parent;
            switch (parentNode.getNodeType()) {
            case 2: // group node
                if (parentNode.isExpanded()) {
                    // super model
                    result = super.getChild(parent, index);
                } else {
                    if (parentNode.getPrincipal().equals(expandingGroup)) {
                        // expanding group
                        if (index < parentNode.getChildCount()) {
                            result = super.getChild(parent, index);
                        } else {
                            // This index is past the children built so far, so a node is built
                            // from the pending member list; the two-argument constructor attaches
                            // it under parentNode, as reload relies on, so the child count grows
                            // by one. Example: with 3 pending members, requests for indexes 0, 1
                            // and 2 build three nodes in turn.
                            result = new BuddyListTreeNode(parentNode, expandingMembers[index]);
                        }
                    }
                }
                break;
            default:
                result = super.getChild(parent, index);
            }
        }
        return result;
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.tree.TreeModel#getChildCount(java.lang.Object)
     */
    public final int getChildCount(Object parent) {
        int val = 0;
        if (parent == root) {
            val = super.getChildCount(parent);
        } else if (parent instanceof BuddyListTreeNode) {
            BuddyListTreeNode parentNode = (BuddyListTreeNode) parent;
            switch (parentNode.getNodeType()) {
            case 2: // group node
                if (parentNode.isExpanded()) {
                    // super model
                    val = super.getChildCount(parent);
                } else {
                    // Reports the pending member count. When every member has a node (for example
                    // 3 members and 3 children), the group is flagged expanded so later calls go
                    // to the super model, and the pending fields are released. A null or empty
                    // member list with no children completes at once with a count of 0.
                    if (parentNode.getPrincipal().equals(expandingGroup)) {
                        // expanding
                        val = expandingMembers != null ? expandingMembers.length : 0;
                        if (val == parentNode.getChildCount()) {
                            parentNode.setExpanded(true);
                            expandingGroup = null;
                            expandingMembers = null;
                        }
                    } else {
                        // rendered as a leaf but not a leaf.
                        val = 1;
                    }
                }
                break;
            default:
                val = super.getChildCount(parent);
            }
        }
        return val;
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.tree.DefaultTreeModel#reload(javax.swing.tree.TreeNode)
     */
    public final void reload(TreeNode node) {
        if (node instanceof BuddyListTreeNode) {
            BuddyListTreeNode bn = (BuddyListTreeNode) node;
            switch (bn.getNodeType()) {
            case 1:
                // Type-1 nodes are rebuilt from scratch on each reload: old children are dropped,
                // then one child is attached per non-null member; a null member array leaves the
                // node empty.
                bn.clearChildren();
                iIMPrincipal users[] = BuddyGroups.getGroupMembers(bn.getIdentifier());
                if (users != null) {
                    for (int i = 0; i < users.length; i++) {
                        if (users[i] != null) {
                            new BuddyListTreeNode(bn, users[i]);// add child
                        }
                    }
                }

                break;
            }
        }
        // Runs for every node, rebuilt or not, so listeners receive the structure change.
        super.reload(node);
    }

    /**
     * Collapsing keeps the node's children and expanded flag, so a later expansion is answered
     * from the existing children.
     */
    public final void treeWillCollapse(TreeExpansionEvent event) {

    }

    public final void treeWillExpand(TreeExpansionEvent event) {
        TreePath path = event.getPath();
        if (path.getLastPathComponent() instanceof BuddyListTreeNode) {
            BuddyListTreeNode node = (BuddyListTreeNode) path.getLastPathComponent();
            switch (node.getNodeType()) {
            case 2: // group node
                ImManager.debugLog("\nBuddyListTreeModel.treeWillExpand(): iIMGroup to expand: " + node.toString());
                // Only group nodes start a pending expansion; members are fetched and sorted here,
                // before the tree asks for counts and children.
                expandingGroup = (iIMGroup) node.getPrincipal();
                expandingMembers = ServerGroupManager.getGroupUsers(expandingGroup);
                expandingMembers = BuddyGroups.sortPrincipalsByStatus(expandingMembers);
                break;

            default:
                break;
            }
        }
    }

}
