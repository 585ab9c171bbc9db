package unnamed;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Edits a cell whose value is a component (e.g. an access combo box) in that component itself; the
 * component keeps the edited state, so the value stays the component.
 */
class StatusCellEditor extends AbstractCellEditor implements TableCellEditor {
    private Component component;

    public final Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
            int row, int column) {
        // The value must be a Component, or the cast throws ClassCastException. The last component
        // edited is what getCellEditorValue returns, and it is null before any edit.
        component = (Component) value;
        return component;
    }

    public final Object getCellEditorValue() {
        return component;
    }
}
