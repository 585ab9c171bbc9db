/*
 * Dispatches the ChatPanel's menu actions by comparing the event source with the panel's
 * view-source, print and save items. View source shows the editor pane's HTML, print sends the
 * pane with the frame title, and save delegates to the panel. A source matching none of them is
 * ignored.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ToolbarActionListener implements ActionListener {

    private final ChatPanel owner;

    ToolbarActionListener(ChatPanel owner) {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent ae) {
        Object obj = ae.getSource();
        if (obj == ChatPanel.getViewSourceItem(owner)) {
                EditorUtil.showText(EditorUtil.getHtml(ChatPanel.getEditorPaneOf(owner)), "Source"); //NOI18N
        } else if (obj == ChatPanel.getPrintItem(owner)) {
            TableColumns.printPane(ChatPanel.getFrame(owner),
                                   ChatPanel.getFrame(owner).getTitle(),
                                   ChatPanel.getEditorPaneOf(owner));
        } else if (obj == ChatPanel.getSaveItem(owner)) {
            owner.saveToFile();
        }
    }
}
