/*
 * Renders each list entry with one reused opaque label: every call takes the text and icon from
 * the shared search-result model, then sets the font and colours before returning the label. The
 * optional size and colour overrides are applied over the list's own font and foreground.
 */
package unnamed;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Shows a search result (principal or destination) with the text and icon its model gives it.
 */
class ContactCellRenderer extends JLabel implements ListCellRenderer {
    private SearchResultListModel model;
    private Color fontColor = null;
    private int fontSize = 0;

    ContactCellRenderer(SearchResultListModel model) {
        this.model = model;
        // A JLabel is transparent by default, so without this the per-cell backgrounds set below
        // would not be painted.
        setOpaque(true);
    }

    /** 0 keeps the list's font size. */
    public final void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    /** Null keeps the list's foreground. */
    public final void setFontColor(Color fontColor) {
        this.fontColor = fontColor;
    }

    public final Component getListCellRendererComponent(JList list, Object value, int index,
            boolean isSelected, boolean cellHasFocus) {
        setText(model.getDisplayText(value));
        setIcon(model.getIcon(value));
        Font font = list.getFont();
        // A size of 0 or less keeps the list's font; for example, fontSize 14 derives a 14-point
        // copy of it.
        if (fontSize > 0 && font != null) {
            font = font.deriveFont((float) fontSize);
        }
        setFont(font);
        if (isSelected) {
            setBackground(list.getSelectionBackground());
            setForeground(list.getSelectionForeground());
        } else {
            setBackground(list.getBackground());
            // The colour override applies only to unselected rows, so selected rows keep the
            // list's selection contrast.
            setForeground(fontColor != null ? fontColor : list.getForeground());
        }
        return this;
    }
}
