/*
 * A dialog that lets the user choose between away and online and edit a status message. The
 * constructor builds the components, preselects from the given status and message, and shows
 * itself. Confirm or cancel closes it, and only confirm sets confirmed and rewrites status.
 * Callers read confirmed, status and getMessage() afterwards to learn the result.
 */
package unnamed;

import com.meltatra.im.util.SafeResourceBundle;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class StatusDialog extends OwnedDialog implements ActionListener {

    /**
     * Stays false on cancel or on any close that does not go through confirm.
     */
    public boolean confirmed = false;

    /**
     * Holds the status passed in until confirm replaces it with 3 for away or STATUS_ONLINE.
     */
    public int status = -1;

    private JFrame owner;

    public static final int STATUS_NONE = 0;
    public static final int STATUS_ONLINE = 1;

    // components
    private ButtonBar buttons;
    private JPanel radioPanel;
    private JRadioButton awayButton;
    private ButtonGroup statusGroup;
    private JRadioButton onlineButton;
    private SearchTextField messageField;
    
    static SafeResourceBundle resources = new SafeResourceBundle(
            "com.meltatra.im.client.swing.dialogs.dialogs");

    private static final int MAX_MESSAGE_LENGTH = 1024;
    
    
    public StatusDialog(JFrame owner, int status, String statusMessage) {
    	
        super(owner, true);
        
        this.owner = owner;

        this.status = status;
        setResizable(false);
        initComponents();
        initStatusText(statusMessage);
        setVisible(true);
    }

    private final void initComponents() {

        buttons = new ButtonBar(this, ButtonBar.OK | ButtonBar.CANCEL);

        radioPanel = new JPanel();
        statusGroup = new ButtonGroup();
        awayButton = new JRadioButton();
        onlineButton = new JRadioButton();
        messageField = new SearchTextField();

        setTitle(resources.getString("Status_title"));
        setSize(new java.awt.Dimension(320, 136));
        getContentPane().setLayout(new GridBagLayout());

        radioPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
        awayButton.setText(resources.getString("chkAway_text"));
        statusGroup.add(awayButton);
        radioPanel.add(awayButton);

        onlineButton.setText(resources.getString("chkOnline_text"));
        statusGroup.add(onlineButton);
        radioPanel.add(onlineButton);

        // gridx and gridy -1 are RELATIVE and gridwidth 0 is REMAINDER, so each component takes
        // the rest of its row. The radio panel, message field and buttons therefore stack
        // vertically, with the buttons pinned to row 2.
        getContentPane().add(radioPanel, new GridBagConstraints(-1, -1, 0, 1,
                1.0, 0.0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL,
                new Insets(2, 0, 2, 0), 0, 0));

        messageField.setDocument(new LimitedDocument(MAX_MESSAGE_LENGTH));
        getContentPane().add(messageField, new GridBagConstraints(-1, -1, 0, 1, 1.0,
                0.0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL,
                new Insets(2, 5, 2, 5), 0, 0));

        getContentPane().add(buttons, new GridBagConstraints(-1, 2, 0, 1, 1.0,
                0.0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        buttons.setDefaultButton(ButtonBar.OK);

        addWindowListener(new WindowCloser(this));
    }

    
    /**
     * Each time the dialog is shown it is placed at the owner's location, adjusted by
     * ConfigStore.keepOnScreen for the dialog size; hiding skips the placement.
     */
    public final void setVisible(boolean visible) {
    	 if(visible) {
    	 	setLocation(ConfigStore.keepOnScreen(owner.getLocation(),getSize()));
    	 }
    	 super.setVisible(visible);   	
    }

    private final void initStatusText(String statusMessage) {
        // Only status 3 selects away; every other value, including STATUS_NONE, STATUS_ONLINE and
        // the initial -1, selects online.
        if (status == 3)
            awayButton.setSelected(true);
        else
        	onlineButton.setSelected(true);
        		
        messageField.setText(statusMessage);
    }

    /**
     * Hides before disposing; both confirm and cancel end here.
     */
    private final void close() {

        awayButton.removeActionListener(this);
        onlineButton.removeActionListener(this);

        setVisible(false);
        dispose();
    }

    public final String getMessage() {
        return messageField.getText();
    }

    public final void confirm() {

        confirmed = true;

        status = awayButton.isSelected() ? 3
                : STATUS_ONLINE;
        
        close();
    }

    public final void cancel() {
        close();
    }

    public final void actionPerformed(ActionEvent event) {
        // Commands are matched by reference against the "ok" and "cancel" literals; any other
        // command is ignored.
        String action = event.getActionCommand();
        if (action == "ok")
            confirm();
        else if (action == "cancel") cancel();
    }
}
