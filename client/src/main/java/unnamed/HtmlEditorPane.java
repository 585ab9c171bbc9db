package unnamed;

import javax.swing.JTextPane;

/**
 * The styled text pane that composes and shows HTML messages; its owner sets the HtmlEditorKit.
 */
public class HtmlEditorPane extends JTextPane {
    /**
     * Adds no behaviour. The constructor only runs the JTextPane one.
     */
    public HtmlEditorPane() {
    }
}
