package unnamed;

import javax.swing.JMenuItem;

/**
 * Pairs a menu text with its item. The constructor is private, so only this class can create
 * instances.
 */
class MenuEntry {

    public String text;
    public JMenuItem menuItem;
    private final ChatInputPanel owner;

    private MenuEntry(ChatInputPanel owner) {
        this.owner = owner;
    }
}
