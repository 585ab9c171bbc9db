package unnamed;

import javax.swing.text.DefaultEditorKit;

/**
 * Enter in the compose dialog's editor: inserts a line break (the dialog sends only with OK).
 */
class InsertBreakAction extends DefaultEditorKit.InsertBreakAction {
    /** owner is the dialog whose editor gets the action. */
    InsertBreakAction(MessageComposeDialog owner) {
    }
}
