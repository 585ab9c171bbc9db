/*
 * Routes editor toolbar and menu events to the matching ChatInputPanel action by comparing the
 * event source with its components. For the font-size box it builds an action key from the chosen
 * size and runs the named StyledEditorKit action. Any source that matches no toolbar control is
 * checked against the emoticon menu items.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.text.StyledEditorKit;

class EditorActionListener implements ActionListener {
    private final ChatInputPanel editor;

    EditorActionListener(ChatInputPanel editor) {
        this.editor = editor;
    }

    public final void actionPerformed(ActionEvent e) {

        Object source = e.getSource();
        if (source == editor.boldButton) {
            editor.onBoldAction(e);
        } else if (source == editor.italicButton) {
            editor.onItalicAction(e);
        } else if (source == editor.underlineButton) {
            editor.onUnderlineAction(e);
        } else if (source == editor.attachButton) {
            editor.onAttachPressed(e);
        } else if (source == editor.fontSizeBox) {
            // Choosing "14" builds the key "font-size-14", which is looked up in the editor's
            // action map and run; focus then goes back to the editor.
            String fontSize = "font-size-"
                    + (String) editor.fontSizeBox.getSelectedItem();

            StyledEditorKit.StyledTextAction a = (StyledEditorKit.StyledTextAction) ChatInputPanel.actionsOf(editor).get(fontSize);
            a.actionPerformed(e);
            ChatInputPanel.editorOf(editor).requestDefaultFocus();
        } else if (source == editor.fontBox) {
            ChatInputPanel.applyFontOf(editor);
        } else if (source == editor.smileyButton) {
            editor.onSmileyPressed(e);
        } else {
            // Check for smiley selection
            for (int s = 0; s < EmoticonsManager.getEmoticonCount(); s++) {
                if (source == ChatInputPanel.smileyItemsOf(editor)[s].menuItem) {
                    ChatInputPanel.editorOf(editor).insertText(ChatInputPanel.smileyItemsOf(editor)[s].text);
                }
            }
        }
    }
}
