package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ToolbarActionListener implements ActionListener {

    private final ChatPanel owner;

    ToolbarActionListener(ChatPanel owner) {
        this.owner = owner;
    }

    /**
     * Dispatches on which of the owner's menu items fired. Any other source is ignored.
     */
    public final void actionPerformed(ActionEvent ae) {
        Object obj = ae.getSource();
        if (obj == ChatPanel.getViewSourceItemOf(owner)) {
                EditorUtil.showTextWindow(EditorUtil.getDocumentText(ChatPanel.getEditorPaneOf(owner)), "Source"); //NOI18N
        } else if (obj == ChatPanel.getPrintItemOf(owner)) {
            TableColumns.printPane(ChatPanel.getFrameOf(owner),
                                   ChatPanel.getFrameOf(owner).getTitle(),
                                   ChatPanel.getEditorPaneOf(owner));
        } else if (obj == ChatPanel.getSaveItemOf(owner)) {
            owner.saveToFile();
        }
    }
}
