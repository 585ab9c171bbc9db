package unnamed;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Renders a cell whose value is a component (e.g. an access combo box) as that component.
 */
class StatusCellRenderer implements TableCellRenderer {
    public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        // A non-Component value throws ClassCastException. A null value returns null.
        return (Component) value;
    }
}
