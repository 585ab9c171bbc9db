package unnamed;

import javax.swing.JTextField;

/**
 * The one-line text field of the client's dialogs.
 */
public class SearchTextField extends JTextField {
    /**
     * Behaves as a plain JTextField, with no arguments and no overrides.
     */
    public SearchTextField() {
    }
}
