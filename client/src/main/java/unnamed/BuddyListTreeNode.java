package unnamed;

import com.meltatra.im.net.iIMGroup;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMUser;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
* Tree coponent for the buddy list
*/


class BuddyListTreeNode implements MutableTreeNode
{

    
    /**
    *   Constructor
    */
    
    public BuddyListTreeNode(Object object)
    {
        // A String makes a folder node loaded from BuddyGroups; a group or user principal makes a
        // leaf-type node by UID; any other object leaves the type 0.
        children = new Vector();
        if (object instanceof String)
        {
            nodeType = TYPE_FOLDER;
            displayText = (String)object;
            identifier = (String)object;
            
            //  loading buddies in the group nodes
            iIMPrincipal[] subprincs = BuddyGroups.getGroupMembers(displayText);
            if (subprincs != null)
            {
                // Unused counter.
                int validCount = 0;
                for (int k=0; k < subprincs.length; k++) 
                {
                    // Each child links itself into this node through the two-argument constructor.
                    addChild(subprincs[k]);
                }
                ImManager.debugLog("BuddyListTreeNode.<init>: added: "+ children.size() + " children to: " + displayText);
            }
        }
        else
        if (object instanceof iIMPrincipal)
        {
            if (object instanceof iIMGroup)
            {
                nodeType = TYPE_GROUP;
            }
            else
            if (object instanceof iIMUser)
            {
                nodeType = TYPE_USER;
            }
            identifier = ((iIMPrincipal)object).getUID();
            displayText = ((iIMPrincipal)object).getDisplayName();
            
        }
        
    }
    
    /**
     * Constructor
     */
    
    public BuddyListTreeNode(MutableTreeNode parent, Object object)
    {
        this(object);
        this.parent = parent;
        // Inserting at the end; insert ignores a node already present by equals.
        this.parent.insert(this, parent.getChildCount());
    } 
        
    /**
    *   returns an enumeration for the children of the node
    */
    
    public final Enumeration children()
    {
        return (children.elements());
    }


    /**
    *   Used for subscribing - adding Children
    */
    
    public final void addChild(Object obj)
    {
        new BuddyListTreeNode(this, obj);
    }
        
    /**
    * Used for subscribing - adding Children if absent from the current group 
    */
    public final boolean addChildIfAbsent(BuddyListTreeNode child)
    {
        // Presence is by equals, meaning same type and identifier.
        if (children.contains(child))
        {
            return false;
        }
        
        insert(child, children.size());
        return true;
    } 
    
    /**
    *  Checks if current node can contain buddies or groups 
    */
    public final boolean getAllowsChildren()
    {
        return ((nodeType == TYPE_FOLDER) || (nodeType == TYPE_GROUP));
    }
    
    /**
    * Return the reference of the child according to the index part
    */
    public final TreeNode getChildAt(int index)
    {
        // Negative indexes are not guarded and throw from the Vector.
        if (index >= children.size())
        {
            return (null);
        }
        else
        {
            return ((BuddyListTreeNode)(children.get(index)));
        }
    }
    
    public final int getChildCount ()
    {
        return (children != null ? children.size() : 0);
    }
    
    /**
     *  Get the index of a certain element in the group's vector
     */
    public final int getIndex(TreeNode obj)
    {
        // Returns -1 when absent, matching the TreeNode contract.
        if (!children.contains(obj))
        {
            return -1;
        }
        return (children.indexOf(obj));
    }
    
    /**
    * Return the parent of current node
    */
    public final TreeNode getParent()
    {
        return (parent);
    }
    
    /**
     *  Checks if the node is leaf
     */
    public final boolean isLeaf()
    {
        boolean isleaf = true;
        
        switch (nodeType)
        {
            case TYPE_FOLDER:
            case TYPE_GROUP:
                isleaf = false;
                break;                                      
        }
        
        return isleaf;
    }
    
    /**
    * Return the identifier of the tree item
    */
    public final String getIdentifier()
    {
        return (identifier);
    }

    /**
    * Rename a folder item; other items are left unchanged
    */
    public final void setIdentifier(String s)
    {
        // Only folders can be renamed; cached principal and info are dropped.
        if (nodeType == TYPE_FOLDER)
        {
            identifier = s;
            displayText = s;
            principal = null;		
            info = null;
        }
    }
    
    /**
    * Return the root iIMPrincipal of the current Node
    */
    public final iIMPrincipal getPrincipal()
    {
        
        // Folders and untyped nodes have no principal; the lookup is cached after the first
        // non-null result.
        if ((nodeType & (TYPE_USER | TYPE_GROUP)) == 0)
        {
            return (null);
        }
        
        if (principal == null)
            switch (nodeType)      
            {          
                case TYPE_USER:
                case TYPE_GROUP:
                    principal = UserCache.getPrincipalFromUid(identifier);
                    break;                                     
            }
        
        return (principal);
    }
    
    /**
    * Return the reference of the ConnectionInfo for the current node
    */
    
    public final ConnectionInfo getInfo()
    {
        
        if ((nodeType & (TYPE_USER | TYPE_GROUP)) == 0)
        {
            return (null);
        }
            
        // Groups pass the type check but get no lookup here, so they always return null.
        if (info == null)
            switch (nodeType)      
            {          
                case TYPE_USER:                     
                    info = UserStatusManager.getEntry(identifier);
                    break;                                     
            }        
        
        return (info);
    }
    
    /**
    * Return a reference to the sub iIMPrincipal list
    */
    public final iIMPrincipal[] getSubPrincipals()
    {
        // Only folders list members, read fresh from BuddyGroups each call.
        if ((nodeType & (TYPE_FOLDER)) == 0)
        {
            return (null);
        }
        
        return (BuddyGroups.getGroupMembers(identifier));
    }




    /**
    * Identify the type of current tree node item
    */
    public final int getNodeType()
    {
        return (nodeType);
    }
    
    /**
    * check if the tree item is one of the types
    */
    
    public final boolean hasType(int mask)
    {
        return ((mask & nodeType) != 0);
    }
    
    /**
     * @return the Display Name for the item
     */
    public final String toString()
    {
        return (displayText);
    }
    
    /*
    Inserts the specified child node at the specified position
     in the receivers children. */
    public final void insert(MutableTreeNode obj, int pos)
    {
        // Duplicates by equals are ignored, so the tree never holds the same user twice under one
        // node.
        if (children.contains(obj))
        {
            return;
        }
        
        children.insertElementAt(obj, pos);
    }
    
    /**
    * Remove the node obj from the receivers children. 
    */
    public final void remove(MutableTreeNode obj)
    {
        int index = -1;
        if ((index = children.indexOf(obj)) > -1)
        {
            children.remove(index);
        }
            
    }
    
    /*
     Removes the receiver's child at the specified index.
    */
    public final void remove(int index)
    {
        // Unlike remove(MutableTreeNode), this also updates BuddyGroups: a folder removes its
        // group, a user or group leaves this node's group.
        MutableTreeNode child = (MutableTreeNode) children.get(index);
        
        if (child != null)
        {
            children.remove(child);
        }
        
        if (child instanceof BuddyListTreeNode) 
        {
            BuddyListTreeNode node = (BuddyListTreeNode)child;
            switch (node.getNodeType())
            {
            case TYPE_FOLDER:
                //  remove the group and remove its buddies also
                BuddyGroups.removeGroup(node.toString());
                break;
            case TYPE_GROUP:
                //  remove a buddy from a group
            case TYPE_USER:
                BuddyGroups.removeMember(node.getIdentifier(), this.toString());
                break;
            }
        }
    }
    
    /*
     Removes all children of this node.
    */
    
    public final void clearChildren()
    {
        children.clear();
        // Trims storage after clearing; BuddyGroups is not changed.
        children.trimToSize();
    }
    
    /*
     Remove the receiver from its parent, if one exists.
    */        
    public final void removeFromParent ()
    {
        if (parent == null)
        {
            return;
        }
        
        // The parent is updated with remove(MutableTreeNode), which leaves BuddyGroups untouched.
        parent.remove(this);
        parent = null;
    }
    
    /**
     Set the parent of the node to newParent. 
     */
    public final void setParent (MutableTreeNode newParent)
    {
        parent = newParent;
    }
    
    public final boolean isExpanded()
    {
        return (expanded);
    }
    
    /**
    * Only group item can be expendtable
    */
    
    public final void setExpanded(boolean exp)
    {
        // Calls on non-group nodes are ignored, so folders always report not expanded.
        if (nodeType != TYPE_GROUP)
        {
            return;
        }
        
        expanded = exp;
    }
    
    /**
     Ignored; the node keeps no user object.
    */
    public final void setUserObject(Object obj)
    {
    }
    
    /**
     * Equal when type and identifier match; hashCode is not overridden to match.
     */
    public final boolean equals(Object obj)
    {
        if (obj == null)
        {
            return(false);
        }
        boolean isEqual = false;
        
        if (obj instanceof BuddyListTreeNode)
        {
            BuddyListTreeNode node = (BuddyListTreeNode)obj;
            isEqual =
                (node.getNodeType () == nodeType) && (node.getIdentifier().equals(identifier));
            
        }
        return (isEqual);
    }
    
    
    private String identifier = null;
    private String displayText;
    
    private MutableTreeNode parent;
    private int nodeType;
    
    
    // is this Node expanded?
    private boolean expanded;
    
    private iIMPrincipal principal = null;
    private ConnectionInfo info = null;
    
    private Vector children;
    
    public final static int TYPE_FOLDER = 0x01;
    public final static int TYPE_GROUP = 0x02;
    public final static int TYPE_USER = 0x04;
    
    public final static int TYPE_PRINCIPAL = TYPE_GROUP | TYPE_USER;
}
