package unnamed;

import com.meltatra.im.util.SafeResourceBundle;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

/**
 * The row of dialog buttons OK, Cancel, Apply and Help. The owner gets their action commands
 * "ok", "cancel", "apply" and "help" (interned literals, owners compare them with ==).
 * Buttons are chosen by a mask of HELP, CANCEL, OK and APPLY.
 */
public class ButtonBar extends JPanel {
    /**
     * Each constant is its own bit, so buttons combine with |. For example, OK | CANCEL | HELP is
     * 4 | 2 | 1 = 7.
     */
    public static final int HELP = 1;
    public static final int CANCEL = 2;
    public static final int OK = 4;
    public static final int APPLY = 8;

    /** Layout order of the buttons and the bit and command of each. */
    private static final int[] BITS = { OK, CANCEL, APPLY, HELP };
    /**
     * Indexed in step with BITS, so index 2 is always Apply in COMMANDS, LABEL_KEYS and buttons.
     */
    private static final String[] COMMANDS = { "ok", "cancel", "apply", "help" };
    private static final String[] LABEL_KEYS = { "OK", "Cancel", "Apply", "Help" };

    static SafeResourceBundle resources = new SafeResourceBundle("com.meltatra.im.client.swing.swing");

    private JButton[] buttons = new JButton[BITS.length];
    private FlowLayout layout = new FlowLayout(FlowLayout.RIGHT);
    private int leadingGap = 0;
    private int trailingGap = 0;
    /**
     * 0 selects no button, so applyDefaultButton does nothing until setDefaultButton is called.
     */
    private int defaultButton = 0;
    private boolean modified = false;

    /** OK, Cancel and Help. */
    public ButtonBar(ActionListener owner) {
        this(owner, OK | CANCEL | HELP);
    }

    public ButtonBar(ActionListener owner, int mask) {
        setLayout(layout);
        // Layout order follows BITS, not the mask. Buttons outside the mask stay null in buttons.
        for (int i = 0; i < BITS.length; i++) {
            if ((mask & BITS[i]) != 0) {
                buttons[i] = new JButton(resources.getString(LABEL_KEYS[i]));
                buttons[i].setActionCommand(COMMANDS[i]);
                buttons[i].addActionListener(owner);
                add(buttons[i]);
            }
        }
    }

    private final JButton buttonFor(int mask) {
        for (int i = 0; i < BITS.length; i++) {
            // When several bits are set, the first in BITS order wins: OK | HELP picks OK.
            if ((mask & BITS[i]) != 0 && buttons[i] != null) {
                return buttons[i];
            }
        }
        return null;
    }

    /**
     * Enter presses this button (the first of the mask that the bar has) unless the window already
     * has a default button of its own.
     */
    public final void setDefaultButton(int mask) {
        defaultButton = mask;
        applyDefaultButton();
    }

    private final void applyDefaultButton() {
        // Null until the bar is inside a window; addNotify applies the default button again once
        // it is.
        JRootPane rootPane = getRootPane();
        JButton b = buttonFor(defaultButton);
        if (rootPane != null && b != null && rootPane.getDefaultButton() == null) {
            rootPane.setDefaultButton(b);
        }
    }

    public void addNotify() {
        super.addNotify();
        // Lets a setDefaultButton call made before the bar was in a window take effect.
        applyDefaultButton();
    }

    /**
     * Escape anywhere in the window presses this button (the first of the mask that the bar has).
     */
    public final void setEscapeButton(int mask) {
        final JButton b = buttonFor(mask);
        if (b == null) {
            return;
        }
        // A later call replaces the "escape" action, so the last mask that found a button wins. A
        // mask with no button leaves any earlier binding in place.
        getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
        getActionMap().put("escape", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // doClick fires the button's listeners, so the owner gets the same action command
                // as for a mouse press.
                b.doClick();
            }
        });
    }

    /**
     * Marks pending changes; Apply is enabled only while there are some.
     */
    public final void setModified(boolean modified) {
        this.modified = modified;
        JButton apply = buttonFor(APPLY);
        if (apply != null) {
            apply.setEnabled(modified);
        }
    }

    public final boolean isModified() {
        return modified;
    }

    public final void setButtonSpacing(int gap) {
        layout.setHgap(gap);
        // Changing the gap does not lay the bar out again by itself.
        revalidate();
    }

    public final void setLeadingGap(int gap) {
        leadingGap = gap;
        // Rebuilt with both gaps so that setting one keeps the other.
        setBorder(new EmptyBorder(0, leadingGap, 0, trailingGap));
    }

    public final void setTrailingGap(int gap) {
        trailingGap = gap;
        setBorder(new EmptyBorder(0, leadingGap, 0, trailingGap));
    }
}
