/*
 * Renders each JList row from the BuddyListModel by row index. One label is reused for every row
 * and restyled on each call with the list's font and selection colors.
 */
package unnamed;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Shows a row of a BuddyListModel: the user's name with the icon of the row's type.
 */
class BuddyListRenderer extends JLabel implements ListCellRenderer {
    private BuddyListModel model;

    BuddyListRenderer(BuddyListModel model) {
        this.model = model;
        // Opaque, so the background set per row is painted; a JLabel is transparent by default.
        setOpaque(true);
    }

    public final Component getListCellRendererComponent(JList list, Object value, int index,
            boolean isSelected, boolean cellHasFocus) {
        // Text and icon come from the model at this index; the value argument is not read.
        setText(model.getLabel(index));
        setIcon(model.getIconAt(index));
        setFont(list.getFont());
        if (isSelected) {
            setBackground(list.getSelectionBackground());
            setForeground(list.getSelectionForeground());
        } else {
            setBackground(list.getBackground());
            setForeground(list.getForeground());
        }
        return this;
    }
}
