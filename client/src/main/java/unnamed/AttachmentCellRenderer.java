/*
 * Renders each attachment list entry as a label with the text that the formatter produces for the
 * value, an attachment icon, and the list's selection or normal colors.
 */
package unnamed;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public final class AttachmentCellRenderer extends JLabel implements ListCellRenderer {
    private VectorListModel formatter;
    private final ChatInputPanel owner;

    public AttachmentCellRenderer(ChatInputPanel owner, VectorListModel formatter) {
        this.owner = owner;
        this.formatter = formatter;
        // Opaque is needed so the per-cell background is painted. This one label is reconfigured
        // and returned for every cell.
        setOpaque(true);
    }

    public final Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        setText(formatter.toText(value));
        setIcon(IconLoader.loadIcon("/com/meltatra/im/client/images/attach.gif", this));
        if (isSelected) {
            setForeground(list.getSelectionForeground());
            setBackground(list.getSelectionBackground());
        } else {
            setForeground(list.getForeground());
            setBackground(list.getBackground());
        }
        return this;
    }
}
