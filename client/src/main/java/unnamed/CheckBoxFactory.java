package unnamed;

import com.meltatra.im.util.SafeResourceBundle;

import java.awt.Component;
import java.awt.event.ActionListener;

import javax.accessibility.AccessibleContext;
import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;

/**
 * Builds buttons, check boxes, menu items and labels from resource bundle keys. A null key leaves
 * that property unset; so does a key the bundle lacks.
 */
public final class CheckBoxFactory {
    private CheckBoxFactory() {
    }

    /**
     * Sets text, mnemonic, action command and tool tip of a button from the bundle, then its
     * accessible name and description.
     */
    public static final void configureButton(JButton button, SafeResourceBundle bundle, String textKey,
            String mnemonicKey, String actionCommandKey, String toolTipKey) {
        setText(button, bundle, textKey, mnemonicKey);
        if (actionCommandKey != null) {
            String command = bundle.getString(actionCommandKey);
            // When the bundle has no entry, the key itself becomes the action command, so
            // listeners can match on the key.
            button.setActionCommand(command != null ? command : actionCommandKey);
        }
        if (toolTipKey != null) {
            // An empty tool tip becomes null, which removes the tool tip; configureButton then
            // leaves the description unset.
            button.setToolTipText(emptyToNull(bundle.getString(toolTipKey)));
        }
        // Must run after the text and tool tip are set, because it reads both.
        configureButton(button);
    }

    /**
     * Gives a button the accessible name of its text (or tool tip) and the description of its tool
     * tip.
     */
    public static final void configureButton(JButton button) {
        AccessibleContext context = button.getAccessibleContext();
        String text = button.getText();
        String tip = button.getToolTipText();
        // Empty text falls back to the tool tip; with neither, the accessible name is left as it
        // was.
        if (text != null && text.length() > 0) {
            context.setAccessibleName(text);
        } else if (tip != null) {
            context.setAccessibleName(tip);
        }
        if (tip != null) {
            context.setAccessibleDescription(tip);
        }
    }

    /** A check box with the given action command, text, mnemonic and tool tip keys. */
    public static final JCheckBox createCheckBox(SafeResourceBundle bundle, String actionCommandKey,
            String textKey, String mnemonicKey, String toolTipKey) {
        JCheckBox box = new JCheckBox();
        setText(box, bundle, textKey, mnemonicKey);
        if (actionCommandKey != null) {
            String command = bundle.getString(actionCommandKey);
            box.setActionCommand(command != null ? command : actionCommandKey);
        }
        if (toolTipKey != null) {
            box.setToolTipText(emptyToNull(bundle.getString(toolTipKey)));
        }
        // Unlike buttons, a check box takes only its text as accessible name. The tool tip is used
        // as neither name nor description.
        box.getAccessibleContext().setAccessibleName(box.getText());
        return box;
    }

    /** A menu item that reports to the listener (if any); acceleratorKey names a key stroke. */
    public static final JMenuItem createMenuItem(ActionListener listener, SafeResourceBundle bundle,
            String textKey, String mnemonicKey, String acceleratorKey) {
        return initItem(new JMenuItem(), listener, bundle, textKey, mnemonicKey, acceleratorKey);
    }

    public static final JCheckBoxMenuItem createCheckBoxMenuItem(ActionListener listener,
            SafeResourceBundle bundle, String textKey, String mnemonicKey, String acceleratorKey) {
        // The cast holds because initItem returns the same item it was given.
        return (JCheckBoxMenuItem) initItem(new JCheckBoxMenuItem(), listener, bundle, textKey, mnemonicKey,
                acceleratorKey);
    }

    /** A radio menu item that is also added to the group. */
    public static final JRadioButtonMenuItem createRadioItem(ActionListener listener, SafeResourceBundle bundle,
            String textKey, String mnemonicKey, ButtonGroup group) {
        // Radio items never get an accelerator, since the key passed is null.
        JRadioButtonMenuItem item = (JRadioButtonMenuItem) initItem(new JRadioButtonMenuItem(), listener,
                bundle, textKey, mnemonicKey, null);
        if (group != null) {
            group.add(item);
        }
        return item;
    }

    /** A menu item with literal text, mnemonic character and key stroke. */
    public static final JMenuItem createItemWithText(ActionListener listener, String text, String mnemonic,
            String accelerator) {
        JMenuItem item = new JMenuItem(text);
        // Only the first character counts; null or empty gives no mnemonic.
        if (mnemonic != null && mnemonic.length() > 0) {
            item.setMnemonic(mnemonic.charAt(0));
        }
        if (accelerator != null) {
            // An unparsable string makes getKeyStroke return null, which leaves the item without
            // an accelerator.
            item.setAccelerator(KeyStroke.getKeyStroke(accelerator));
        }
        if (listener != null) {
            item.addActionListener(listener);
        }
        return item;
    }

    /** A label for the component: its mnemonic moves the focus there. */
    public static final JLabel createLabel(SafeResourceBundle bundle, String textKey, String mnemonicKey,
            Component labelFor) {
        JLabel label = new JLabel();
        if (textKey != null) {
            label.setText(bundle.getString(textKey));
        }
        char mnemonic = getMnemonic(bundle, mnemonicKey);
        if (mnemonic != 0) {
            label.setDisplayedMnemonic(mnemonic);
        }
        label.setLabelFor(labelFor);
        return label;
    }

    /** True when both keys give the same mnemonic, case ignored. */
    public static final boolean sameMnemonic(SafeResourceBundle bundle, String mnemonicKey1, String mnemonicKey2) {
        char m1 = getMnemonic(bundle, mnemonicKey1);
        // The m1 != 0 guard keeps two absent mnemonics from counting as equal. For example, "S"
        // and "s" match.
        return m1 != 0 && Character.toLowerCase(m1) == Character.toLowerCase(getMnemonic(bundle, mnemonicKey2));
    }

    private static JMenuItem initItem(JMenuItem item, ActionListener listener, SafeResourceBundle bundle,
            String textKey, String mnemonicKey, String acceleratorKey) {
        setText(item, bundle, textKey, mnemonicKey);
        if (acceleratorKey != null) {
            // Unlike the action command, a missing key stroke has no fallback to the key name.
            String stroke = bundle.getString(acceleratorKey);
            if (stroke != null) {
                item.setAccelerator(KeyStroke.getKeyStroke(stroke));
            }
        }
        if (listener != null) {
            item.addActionListener(listener);
        }
        return item;
    }

    private static void setText(AbstractButton button, SafeResourceBundle bundle, String textKey,
            String mnemonicKey) {
        if (textKey != null) {
            button.setText(bundle.getString(textKey));
        }
        char mnemonic = getMnemonic(bundle, mnemonicKey);
        if (mnemonic != 0) {
            button.setMnemonic(mnemonic);
        }
    }

    /**
     * Character 0 stands for "no mnemonic" throughout. It is returned for a null key, a null value
     * or an empty value.
     */
    private static char getMnemonic(SafeResourceBundle bundle, String key) {
        if (key == null) {
            return 0;
        }
        String s = bundle.getString(key);
        return (s == null || s.length() == 0) ? 0 : s.charAt(0);
    }

    private static String emptyToNull(String s) {
        return (s == null || s.length() == 0) ? null : s;
    }
}
