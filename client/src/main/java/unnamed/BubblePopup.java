package unnamed;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * A small borderless window showing a label at a point relative to its owner, e.g. a contact's
 * status change. It shows itself when built and again with showBubble; a click hides it.
 */
class BubblePopup extends MouseAdapter {
    private Component owner;
    private Point location;
    private JWindow window;

    BubblePopup(Component owner, JLabel label, Point location, Color background) {
        this.owner = owner;
        this.location = location;
        // A Window owner is used as it is. Otherwise its window ancestor owns the bubble, and that
        // ancestor can be null when the owner is not yet in a window.
        Window ownerWindow = (owner instanceof Window) ? (Window) owner : SwingUtilities.getWindowAncestor(owner);
        window = new JWindow(ownerWindow);
        JPanel panel = new JPanel();
        panel.setBackground(background);
        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.black),
                BorderFactory.createEmptyBorder(4, 6, 4, 6)));
        panel.add(label);
        panel.addMouseListener(this);
        label.addMouseListener(this);
        window.getContentPane().add(panel);
        showBubble();
    }

    /**
     * Shows the bubble at its point, sized to the label's current text.
     */
    public final void showBubble() {
        window.pack();
        Point p = new Point(location);
        // The point is relative to the owner only while the owner is showing. Otherwise it is used
        // as a screen point, because getLocationOnScreen needs a showing component.
        if (owner.isShowing()) {
            Point origin = owner.getLocationOnScreen();
            p.translate(origin.x, origin.y);
        }
        window.setLocation(p);
        window.setVisible(true);
    }

    public final void dismiss() {
        window.setVisible(false);
        window.dispose();
    }

    /**
     * Both the panel and the label route clicks here. A click only hides the window: showBubble
     * can show it again, and dismiss is still needed to release it.
     */
    public final void mouseClicked(MouseEvent e) {
        window.setVisible(false);
    }
}
