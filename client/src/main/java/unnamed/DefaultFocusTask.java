package unnamed;

/**
 * Puts the focus into a compose editor, later on the event thread.
 */
class DefaultFocusTask implements Runnable {
    private final MessageEditor owner;

    DefaultFocusTask(MessageEditor owner) {
        this.owner = owner;
    }

    public final void run() {
        // Focus goes to the owner's editor field, not to the owner itself.
        owner.editor.requestFocus();
    }
}
