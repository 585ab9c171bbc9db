/*
 * Backs a three-column table with DestinationAdmin's principal list. Column 0 shows a group or
 * user icon, column 1 shows "displayName@server", and column 2 shows the row's access box. Rows
 * are read fresh from the admin on every call, and refresh only fires a data-changed event. Column
 * 2 is the only editable one. The private constructor is reached through the package constructor,
 * which ignores its EmptyMarker argument.
 */
package unnamed;

import com.meltatra.im.net.iIMGroup;
import com.meltatra.im.net.iIMPrincipal;

import javax.swing.table.AbstractTableModel;

class PrincipalTableModel extends AbstractTableModel
  
{

  private final DestinationAdmin admin;

  private PrincipalTableModel(DestinationAdmin admin) {
    this.admin = admin; }

  public final int getRowCount() {
    return DestinationAdmin.getPrincipals(admin).size(); }

  public final int getColumnCount() {
    return 3; }

  public final boolean isCellEditable(int row, int column) {
    if (column == 2) return true;
    return false;
  }

  public final Object getValueAt(int row, int column) {
    // The row index is used both here and for the access boxes, so the two vectors must stay the
    // same length and order.
    iIMPrincipal contact = (iIMPrincipal)DestinationAdmin.getPrincipals(admin).elementAt(row);

    if (column == 0) {
      // Chooses the group icon when the principal is an iIMGroup and the user icon otherwise.
      if ((contact instanceof iIMGroup)) return IconLoader.loadIcon("/com/meltatra/im/client/images/groups.gif", this);
      return IconLoader.loadIcon("/com/meltatra/im/client/images/user.gif", this);
    }
    if (column == 1) return new StringBuffer().append(contact.getDisplayName()).append("@").append(contact.getServer()).toString();
    if (column == 2) return DestinationAdmin.getAccessBoxes(admin).elementAt(row);
    return "";
  }

  public final void refresh()
  {
    fireTableDataChanged(); }

  PrincipalTableModel(DestinationAdmin admin, EmptyMarker helper) { this(admin); }

}
