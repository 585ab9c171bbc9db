package unnamed;

import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

/**
 * Text styles of the message panes.
 */
public final class TextStyles {
    private TextStyles() {
    }

    /** A style in the client's font and colors (ImManager.fontName, fontSize, foregroundColor). */
    public static final Style getDefaultStyle() {
        // Each call builds a fresh style from the ImManager values read at that moment, so later
        // changes never reach styles already returned.
        Style style = new StyleContext().addStyle("default", null);
        StyleConstants.setFontFamily(style, ImManager.fontName);
        StyleConstants.setFontSize(style, ImManager.fontSize);
        StyleConstants.setForeground(style, ImManager.foregroundColor);
        return style;
    }
}
