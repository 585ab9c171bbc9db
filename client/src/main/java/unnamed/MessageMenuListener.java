/*
 * Handles a MessageEditor's menu by comparing the event source with items from the editor's static
 * accessors. View source shows the editor HTML in a text window titled with the localized
 * "Source", print prints the editor under the frame's title, and attach delegates to
 * chatModel.attachFile. Other sources are ignored.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MessageMenuListener implements ActionListener {

    private final MessageEditor owner;

    MessageMenuListener(MessageEditor owner) {
        this.owner = owner;
    }

        public final void actionPerformed(ActionEvent e) {
        Object eventSource = e.getSource();
        if (eventSource == MessageEditor.getViewSourceItemOf(owner)) {
            EditorUtil.showText(EditorUtil.getHtml(owner.editor), MessageEditor.strings.getString("Source"));
        } else if (eventSource == MessageEditor.getPrintItemOf(owner)) {
            TableColumns.printPane(owner.frame, owner.frame.getTitle(), owner.editor);
        } else if (eventSource == MessageEditor.getAttachItemOf(owner)) {
            owner.chatModel.attachFile();
        }
    }
}
