package unnamed;

import javax.swing.text.html.HTMLEditorKit;

/**
 * The HTML editor kit of the client's message panes.
 */
public class HtmlEditorKit extends HTMLEditorKit {
    /**
     * Adds no behaviour. The constructor only runs the HTMLEditorKit one.
     */
    public HtmlEditorKit() {
    }
}
