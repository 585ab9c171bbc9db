package unnamed;

import javax.swing.JMenuItem;

/**
 * Pairs a menu text with its item.
 */
class MenuEntry {

    public String text;
    public JMenuItem menuItem;
    private final ChatInputPanel owner;

    MenuEntry(ChatInputPanel owner) {
        this.owner = owner;
    }
}
