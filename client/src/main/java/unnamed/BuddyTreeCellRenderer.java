/*
 * Draws nodes of the buddy tree on top of the standard Swing tree renderer. The superclass label
 * is configured first; for BuddyListTreeNode values, node type 2 gets a fixed icon and no tooltip,
 * and node type 4 carries a user whose text, presence icon and tooltip come from its
 * ConnectionInfo. Tooltips are built from an HTML template read once at class load and are stored
 * back into the ConnectionInfo's custom status. Selected rows get white text on Windows.
 */
package unnamed;

import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMUser;
import com.meltatra.im.util.PlatformUtil;
import com.meltatra.im.util.SafeResourceBundle;
import com.meltatra.im.util.StringUtility;

import java.awt.Color;
import java.awt.Component;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

class BuddyTreeCellRenderer extends DefaultTreeCellRenderer {
    /**
     * Shared by every instance; buildLabel takes the label template and the watch-indicator text
     * from it.
     */
    static SafeResourceBundle bundle = new SafeResourceBundle("com.meltatra.im.client.swing.communicator.communicator");
    
    
    /**
     * Set in the static block below; while it is null, buildTooltip can only return an existing
     * custom status.
     */
    public static String tooltipHtml = null;
    
    static {
        tooltipHtml = new SafeResourceBundle("com.sun.im.desktop.brand.brand", "com.sun.im.desktop.default.brand.brand").getString("messenger.contact.tooltip.html");
    }
    private static Hashtable tooltipCache = null;
    /**
     * These placeholders in the tooltip template are replaced with the principal's display name
     * and with info.reason.
     */
    private static final String displayNameToken = "{displayname}";
    private static final String statusToken = "{status}";
    
        public BuddyTreeCellRenderer() {
        
        
        // Open and closed icons are what the superclass uses for non-leaf rows that no case below
        // overrides.
        setOpenIcon(IconLoader.getIcon(8, this));
        setClosedIcon(IconLoader.getIcon(7, this));
        
        
    }
    
        /**
         * Returns "?" when the principal has no display name. In none mode the name replaces
         * __MACRO1__ in the label template, and the watch indicator then replaces __MACRO2__ in
         * that result; otherwise the bare display name is returned.
         */
        private final String buildLabel(final iIMUser user, final ConnectionInfo info) {
        String buff = ((iIMPrincipal) user).getDisplayName();
        if(buff == null) {
            return "?";
        }
        
        // append the watch indicator in none mode
        if(info != null  &&  info.isNoneMode()) {
            buff = StringUtility.substitute(
            bundle.getString("BuddyListPanel_user_label_txt"),
            "__MACRO1__", buff);
            
            buff = StringUtility.substitute(buff,
            "__MACRO2__", bundle.getString("BuddyListPanel_user_label_status_watch_indicator"));
        }
        
        return buff;
    }
    
        public final Component getTreeCellRendererComponent(final JTree tree,
    final Object value, final boolean sel, final boolean expanded, final boolean leaf, final int row,
    final boolean hasFocus) {
        // The superclass sets text, selection colours and the default icon; values that are not
        // BuddyListTreeNode keep exactly that rendering.
        final JLabel comp = (JLabel) super.getTreeCellRendererComponent(tree, value, sel,
        expanded, leaf, row, hasFocus);
        if (value instanceof BuddyListTreeNode) {
            final BuddyListTreeNode defaultMutableTreeNode = (BuddyListTreeNode) value;
            final int nT = defaultMutableTreeNode.getNodeType();
            switch (nT) {
                case 2:
                    if (expanded) {
                        comp.setIcon(IconLoader.getIcon(9, this));
                    } else {
                        comp.setIcon(IconLoader.getIcon(9, this));
                    }
                    
                    setToolTipText(null);
                    
                    break;
                case 4:
                    iIMUser user =  ( iIMUser )defaultMutableTreeNode.getPrincipal();
                    ConnectionInfo info = defaultMutableTreeNode.getInfo();
                    comp.setText(buildLabel(user,info));
                    
                    
                    
                    
                    
                    // Checks run in a fixed order, so earlier states win: a missing info gets icon
                    // 2, idle or busy come before unread, and available splits on unread. For
                    // example, an available user with unreadCount 3 gets icon 1, but an idle user
                    // with unread messages still gets icon 5. Only users who are neither available
                    // nor idle nor busy show icon 3 for unread, and away is checked after that.
                    if (info == null) {
                        
                        comp.setIcon(IconLoader.getIcon(2, this));
                    } else if (info.isIdle() || info.isBusy()) {
                        if (info.isIdle()) {
                            comp.setIcon(IconLoader.getIcon(5, this));
                        } else {
                            comp.setIcon(IconLoader.getIcon(6, this));
                        }
                    } else if (info.isAvailable()) {
                        if (info.unreadCount > 0) {
                            comp.setIcon(IconLoader.getIcon(1, this));
                        } else {
                            comp.setIcon(IconLoader.getIcon(0, this));
                        }
                    } else if (info.unreadCount > 0) {
                        comp.setIcon(IconLoader.getIcon(3, this));
                    } else if (info.isAway()) {
                        comp.setIcon(IconLoader.getIcon(4,this));
                    } else {
                        comp.setIcon(IconLoader.getIcon(2, this));
                    }
                    
                    
                    
                    
                    setToolTipText(buildTooltip(user, info));
                    break;
            }
        }
        
        // On other platforms the superclass selection colour is kept.
        if (sel) {
            if(PlatformUtil.isWin()) {
                comp.setForeground(Color.white);
            }
        }
        return comp;
    }
    
        /**
         * A null info gives no tooltip. An existing custom status is returned unchanged, so once a
         * tooltip is built and stored it is reused until something else resets the custom status.
         */
        private final String buildTooltip(final iIMPrincipal principal, final ConnectionInfo info) {
        if (info == null) {
            return null;
        }
        String ret = info.getCustomStatus();
        
        if (ret==null) {
        /* if a field in the attributes isn't found, leave empty string */
        
        if (tooltipHtml!=null) {
        Map attrmap = principal.getAttributes();
        String htmlbase = tooltipHtml;
        // With no attribute map the template is used as is, and its ${attr:...} macros are left in
        // the text.
        if (attrmap!=null) {
        // The first pass replaces each ${attr:name} macro with the matching value from the
        // principal's attributes.
        String firstsub = StringUtility.substituteMacros(tooltipHtml, attrmap, "${attr:","}");
        String postsub = StringUtility.substituteMacros(firstsub, "${attr:","}", "");
        htmlbase = postsub;
        } 
        String secsub = StringUtility.substitute(htmlbase,displayNameToken,principal.getDisplayName());
        String thirdsub = StringUtility.substitute(secsub,statusToken,info.reason);
        ret =  thirdsub;
        // Saving the result as custom status is what makes later calls skip the template work.
        info.setCustomStatus(ret);
        }
        }
        return ret;
        
    }
   
}
