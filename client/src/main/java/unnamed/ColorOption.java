package unnamed;

import com.meltatra.im.util.SafeResourceBundle;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * A named color offered in the color choosers; as an icon it draws a swatch of itself, and its
 * text is its name.
 */
public class ColorOption implements Icon {
    private static final SafeResourceBundle names = new SafeResourceBundle("com.meltatra.im.client.swing.swing");

    private final String name;
    private final Color color;

    /** nameKey is the key of the color's name in the swing bundle. */
    public ColorOption(String nameKey, Color color) {
        String s = names.getString(nameKey);
        // A key missing from the bundle falls back to the key itself, so the entry still shows
        // readable text.
        this.name = (s != null) ? s : nameKey;
        this.color = color;
    }

    public final Color getColor() {
        return color;
    }

    public String toString() {
        return name;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        g.setColor(color);
        g.fillRect(x, y, getIconWidth(), getIconHeight());
        g.setColor(Color.gray);
        // drawRect covers width plus one pixel. Using 11 keeps the gray border inside the 12 by 12
        // swatch instead of one pixel past it.
        g.drawRect(x, y, getIconWidth() - 1, getIconHeight() - 1);
    }

    public int getIconWidth() {
        return 12;
    }

    public int getIconHeight() {
        return 12;
    }
}
