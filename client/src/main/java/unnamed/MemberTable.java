package unnamed;

import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * A table whose cells are rendered and edited by the class of their value, so a row can mix icons,
 * text and components (the access combo boxes).
 */
public class MemberTable extends JTable {
    public MemberTable() {
    }

    /**
     * A null cell value falls back to the column's usual renderer; any other value gets the
     * default registered for its class.
     */
    public TableCellRenderer getCellRenderer(int row, int column) {
        Object value = getValueAt(row, column);
        if (value != null) {
            return getDefaultRenderer(value.getClass());
        }
        return super.getCellRenderer(row, column);
    }

    /**
     * Editors use the same lookup by class.
     */
    public TableCellEditor getCellEditor(int row, int column) {
        Object value = getValueAt(row, column);
        if (value != null) {
            return getDefaultEditor(value.getClass());
        }
        return super.getCellEditor(row, column);
    }
}
