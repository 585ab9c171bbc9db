package unnamed;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

/**
 * Asks a question with up to three answers. The choice is the position of the pressed button's
 * label among the three labels given (0, 1 or 2; a null label gives no button); closing the window
 * chooses nothing (-1). The dialog shows itself when built: a modal one returns from the
 * constructor once it is closed.
 */
class ChoiceDialog extends JDialog implements ActionListener {
    private JButton[] buttons = new JButton[3];
    private AttachmentAction action;
    /**
     * Stays -1 until a button is pressed.
     */
    private int choice = -1;

    ChoiceDialog(Frame owner, Point location, String title, String message, String label0, String label1,
            String label2, boolean modal) {
        this(owner, location, title, message, label0, label1, label2, modal, null);
    }

    /**
     * With an action, each choice is handed to it, and the dialog closes only when it returns true.
     */
    ChoiceDialog(Frame owner, Point location, String title, String message, String label0, String label1,
            String label2, boolean modal, AttachmentAction action) {
        super(owner, title, modal);
        this.action = action;
        // Closing the window goes through the listener below, which records -1 and disposes the
        // dialog.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        JTextArea text = new JTextArea(message);
        text.setEditable(false);
        text.setOpaque(false);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        text.setColumns(30);
        text.setBorder(new EmptyBorder(10, 10, 10, 10));
        getContentPane().add(text, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        String[] labels = { label0, label1, label2 };
        for (int i = 0; i < labels.length; i++) {
            if (labels[i] != null) {
                buttons[i] = new JButton(labels[i]);
                buttons[i].addActionListener(this);
                buttonPanel.add(buttons[i]);
            }
        }
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // Closing never consults the action, and it overwrites any earlier choice.
                choice = -1;
                close();
            }
        });
        // Packs before placing; a null location keeps the default position.
        pack();
        if (location != null) {
            setLocation(location);
        }
        // Runs last because, for a modal dialog, this call blocks until the dialog is closed.
        setVisible(true);
    }

    /**
     * The chosen answer, -1 if none.
     */
    public final int getChoice() {
        return choice;
    }

    public final void actionPerformed(ActionEvent e) {
        for (int i = 0; i < buttons.length; i++) {
            if (e.getSource() == buttons[i]) {
                // Absent buttons are null and never match the event source.
                choice = i;
            }
        }
        // When the action returns false, the dialog stays open and the choice keeps the last
        // pressed button.
        if (action == null || action.chooseAction(choice)) {
            close();
        }
    }

    private final void close() {
        setVisible(false);
        dispose();
    }
}
