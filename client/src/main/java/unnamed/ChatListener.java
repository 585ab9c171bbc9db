package unnamed;

/**
 * Receives the ChatEvents of a transcript panel.
 */
public interface ChatListener {
    /**
     * Called once per event for each registered listener, in the order the listeners were added.
     */
    void chatEventOccurred(ChatEvent e);
}
