package unnamed;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

/**
 * Focus of a transcript: its ChatListeners get event 1 on gain and 2 on loss.
 */
class EditorFocusListener implements FocusListener {
    private final ChatPanel owner;

    EditorFocusListener(ChatPanel owner) {
        this.owner = owner;
    }

    /**
     * Both events pass the owner's editor pane to the listeners, not the event's source.
     */
    public final void focusGained(FocusEvent e) {
        owner.notifyListeners(ChatPanel.getEditorPaneOf(owner), 1);
    }

    public final void focusLost(FocusEvent e) {
        owner.notifyListeners(ChatPanel.getEditorPaneOf(owner), 2);
    }
}
