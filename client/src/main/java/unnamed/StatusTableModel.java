/*
 * Read-only two-column table model for a MessageStatusDialog: column 0 is the display name and
 * column 1 the status at the same row. It takes both from the dialog on each call, so the row
 * count follows the display-name vector. refreshRow tells the table that both cells of a row
 * changed.
 */
package unnamed;

import javax.swing.table.AbstractTableModel;

class StatusTableModel extends AbstractTableModel
{


  private final MessageStatusDialog owner;

  private StatusTableModel(MessageStatusDialog messagestatusdialog)
  {
    owner = messagestatusdialog;
  }

  public final int getRowCount()
  {
    return MessageStatusDialog.getDisplayNames(owner).size();
  }

  public final int getColumnCount()
  {
    return 2;
  }

  public final boolean isCellEditable(int nRow, int nCol)
  {
    return false;
  }

  public final Object getValueAt(int nRow, int nCol)
  {
    switch(nCol)
    {
    case 0:
      return (String)MessageStatusDialog.getDisplayNames(owner).elementAt(nRow);

    case 1:
      return MessageStatusDialog.getStatuses(owner)[nRow];
    }
    // Only two columns exist, so any other column index yields null.
    return null;
  }

  public final void refreshRow(int row)
  {
    fireTableCellUpdated(row, 0);
    fireTableCellUpdated(row, 1);
  }

   /**
    * Package-visible entry point that delegates to the private constructor.
    */
   StatusTableModel(MessageStatusDialog messagestatusdialog, EmptyMarker marker)
  {
    this(messagestatusdialog);
  }
}
