package unnamed;

/**
 * What to do with a choice made in a ChoiceDialog; true closes the dialog.
 */
public interface AttachmentAction {
    /**
     * Returning false keeps the dialog open so another choice can be made.
     */
    boolean chooseAction(int choice);
}
