/*
 * Paints one image centered in the panel, only while the public active flag is set; the image's
 * size also becomes the panel's preferred size.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * Shows the splash image centered, while active.
 */
class SplashPanel extends JPanel {
    /**
     * Only read during painting, so a caller that changes it must also repaint the panel for the
     * change to show.
     */
    public boolean active = false;
    private ImageIcon image;

    private SplashPanel(ImageIcon image) {
        this.image = image;
        if (image != null) {
            // Without an image the panel keeps its default preferred size and paints nothing.
            setPreferredSize(new Dimension(image.getIconWidth(), image.getIconHeight()));
        }
    }

    /**
     * The panel takes the background of the holder it is shown in.
     */
    static final SplashPanel createSplashPanel(JPanel holder, ImageIcon image) {
        SplashPanel panel = new SplashPanel(image);
        panel.setBackground(holder.getBackground());
        return panel;
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (active && image != null) {
            // A 300-wide panel with a 200-wide image gives x = 50; a narrower panel gives a
            // negative offset, so the image is cut off on both sides.
            int x = (getWidth() - image.getIconWidth()) / 2;
            int y = (getHeight() - image.getIconHeight()) / 2;
            image.paintIcon(this, g, x, y);
        }
    }
}
