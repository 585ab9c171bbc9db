/*
 * A modal dialog that asks for the name of a new destination and its default access level, then
 * keeps the choices in fields for the caller to read through the getters. The constructor builds
 * the form and ends by showing the dialog, so with the modal flag set it returns only once the
 * dialog has been hidden. OK runs confirm, which copies the form into the fields and sets
 * confirmed; cancel only closes, so the fields keep their defaults. The type passed in picks
 * between two sets of title and label texts and decides whether the access check box is shown.
 */
package unnamed;

import com.meltatra.im.client.iIM;
import com.meltatra.im.util.SafeResourceBundle;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class AddDestinationDialog extends OwnedDialog implements ActionListener {
	/**
	 * Stays "" unless confirm runs, so a cancelled dialog reports an empty name.
	 */
	private String name = "";
	/**
	 * Default 6 is what mapAccessLevel returns for WRITE, which matches the combo box's initial
	 * selection.
	 */
	private int accessLevel = 6;
	/**
	 * Taken from the first entry of ServerGroupManager.getServerNames() when the dialog is built,
	 * and read again in confirm.
	 */
	private String access = ServerGroupManager.getServerNames()[0];
	/**
	 * Defaults to true to match the check box, which starts out selected.
	 */
	private boolean accessChecked = true;
	/**
	 * Set to true only when OK is pressed with a non-empty name.
	 */
	private boolean confirmed = false;
	/**
	 * A type of 0 selects the "_1" texts and hides the access check box; any other value selects
	 * the "_2" texts.
	 */
	private int type = 0;
	
	/**
	 * The order must follow the ACCESS_* indices, because the combo box's selected index goes
	 * straight to mapAccessLevel. The static bundle is set up when the class loads, so it is ready
	 * here even though it is declared further down.
	 */
	private final String[] accessOptions =  {bundle.getString("MANAGE"),bundle.getString("WRITE"),bundle.getString("READ"),bundle.getString("NONE")};

	/**
	 * Positions in accessOptions and in the combo box, not the access values themselves;
	 * mapAccessLevel turns them into those values.
	 */
	private static final int ACCESS_MANAGE = 0;
	private static final int ACCESS_WRITE = 1;
	private static final int ACCESS_READ = 2;
	private static final int ACCESS_NONE = 3;
	
	ButtonBar statusBar;
	JPanel locationPanel = new JPanel();
	JPanel namePanel = new JPanel();
	JPanel accessPanel = new JPanel();
	JLabel typeLabel = new JLabel();
	SearchTextField nameField = new SearchTextField();
	JLabel accessLabel;
	JComboBox accessCombo = new JComboBox();
	JCheckBox accessCheckBox;
	JCheckBox checkBox = new JCheckBox();
	TitledBorder border = new TitledBorder("");
    /**
     * Shared by every instance; it supplies all the visible texts, tooltips and mnemonics of this
     * dialog.
     */
    static SafeResourceBundle bundle = new SafeResourceBundle("com.meltatra.im.client.swing.dialogs.dialogs");

	/**
	 * Does not return until the modal dialog is hidden again, because initComponents ends with
	 * setVisible(true); read the results right after construction.
	 */
	public AddDestinationDialog(JFrame owner, int type) {
		super(owner);
		this.type = type;
		initComponents();
	}
	private final void initComponents() {
		ButtonBar statusBar = new ButtonBar(this);

		String title= bundle.getString("AddDestination_title");
		this.setTitle(title);
		this.getAccessibleContext().setAccessibleDescription(title);
		this.getContentPane().setLayout(new GridBagLayout());
		this.setModal(true);
		// Fixed size of 311 by 200 pixels, set before the components are added.
		this.setSize(311, 200);
		
		locationPanel.setBorder(border);
		// An empty bundle string becomes null, which leaves the panel with no tooltip rather than
		// an empty one.
		locationPanel.setToolTipText(bundle.getString("pnlLocation_toolTipText").length() != 0 ? bundle.getString("pnlLocation_toolTipText") : null);
		locationPanel.setLayout(new GridBagLayout());
		// A gridwidth of 0 is GridBagConstraints.REMAINDER, so the panel fills the whole first
		// row. The same value on nameField, accessCombo and accessCheckBox ends each row, which
		// gives a label and field row, a label and combo row, and then the check box on its own
		// row.
		this.getContentPane().add(locationPanel, new GridBagConstraints(0, 0, 0, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 5, 2, 5), 0, 0));

		namePanel.setLayout(new FlowLayout(FlowLayout.LEADING));
		// Created with null keys; its text and mnemonic are set later in the type branch.
		typeLabel = CheckBoxFactory.createLabel(bundle,null, null, nameField);
		locationPanel.add(typeLabel, new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, 0.5, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 5), 0, 0));

		nameField.setText(bundle.getString("txtRoom_text"));
		nameField.setToolTipText(bundle.getString("txtRoom_toolTipText").length() != 0 ? bundle.getString("txtRoom_toolTipText") : null);
		locationPanel.add(nameField, new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 0, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 5), 0, 0));

		accessPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
		accessLabel = CheckBoxFactory.createLabel(bundle,"AddDestination_lblDefaultAccess_text", "AddDestination_lblDefaultAccess_text_M", accessCombo);
		locationPanel.add(accessLabel, new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, 0.5, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 5), 0, 0));

		// Items are added in accessOptions order, so combo index i is ACCESS_* value i.
		for(int i=0;i<accessOptions.length;i++){
			accessCombo.addItem(accessOptions[i]);
		}
		// Preselects WRITE, which agrees with the accessLevel default of 6.
		accessCombo.setSelectedIndex(ACCESS_WRITE);
		accessCombo.setToolTipText(bundle.getString("AddDestination_cmbDefaultAccess_toolTipText").length() != 0 ? bundle.getString("AddDestination_cmbDefaultAccess_toolTipText") : null);
		locationPanel.add(accessCombo, new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 0, 1, 1.0, 0.0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 5), 0, 0));
		
		accessCheckBox = CheckBoxFactory.createCheckBox(bundle,null, "chkAccess", "chkAccess_M", null);
		accessCheckBox.setSelected(true);
		locationPanel.add(accessCheckBox, new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 0, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 2, 0), 0, 0));	

		this.getContentPane().add(statusBar, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 0, 1, 1.0, 0.0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		statusBar.setDefaultButton(ButtonBar.OK);

		// Type 0 hides the access check box, so its default of true is what confirm records for
		// that type.
		if (this.type == 0) {
			accessCheckBox.setVisible(false);
			setTitle(bundle.getString("AddDestination_title_1"));
			border.setTitle(bundle.getString("titledBorder1_title_1"));
			typeLabel.setText(bundle.getString("lblType_text_1"));
			
			// Only the first character of the mnemonic string is used; a null or empty value sets
			// no mnemonic.
			String lblMnemonic = bundle.getString("lblType_text_1_M");
			if (lblMnemonic != null && lblMnemonic.length() > 0) {
				typeLabel.setDisplayedMnemonic(lblMnemonic.charAt(0));
			}
		} else {
			setTitle(bundle.getString("AddDestination_title_2"));
			border.setTitle(bundle.getString("titledBorder1_title_2"));
			typeLabel.setText(bundle.getString("lblType_text_2"));
			String labelMnemonic = bundle.getString("lblType_text_2_M");
			if (labelMnemonic != null && labelMnemonic.length() > 0) {
				typeLabel.setDisplayedMnemonic(labelMnemonic.charAt(0));
			}
		}
		this.setVisible(true);
	}

	/**
	 * The location and focus are set before super.setVisible, because for a modal dialog that call
	 * blocks until the dialog is hidden. The dialog opens at its parent's top-left corner.
	 */
	public final void setVisible(boolean visible) {

		if (visible) {
			setLocation(getParent().getLocation());
			nameField.requestFocus();
		}
		super.setVisible(visible);
	}

	/**
	 * Hides and disposes the dialog, then asks iIM to run garbage collection.
	 */
	private final void close() {
		this.setVisible(false);
		this.dispose();

		iIM.runGarbageCollection();
	}

	private final void confirm() {
		// Only an exactly empty name is rejected; the method returns and the dialog stays open
		// with confirmed still false.
		if (nameField.getText().equals("")) {
			JOptionPane.showMessageDialog(this, bundle.getString("You_must_enter_a_valid_Name"));
				return;
		}
		this.confirmed = true;
		this.access  = ServerGroupManager.getServerNames()[0];
		this.name = nameField.getText();
		// The combo box index becomes an access value, for example index 0 (MANAGE) gives 14.
		this.accessLevel = mapAccessLevel(accessCombo.getSelectedIndex());
		this.accessChecked = accessCheckBox.isSelected();
		close();
	}
	/**
	 * Maps 0 to 14, 1 to 6, 2 to 2 and 3 to 1; any other index, including -1 when nothing is
	 * selected, falls back to 6. These are the same values AccessControlUtil passes to
	 * checkDestinationACL for manage (14), write (6) and read (2).
	 */
	private final int mapAccessLevel(int index){
		switch(index){
			case ACCESS_MANAGE:return 14;
			case ACCESS_WRITE:return 6;
			case ACCESS_READ:return 2;
			case ACCESS_NONE:return 1;
			default:return 6;
		}
	}
	public final void actionPerformed(ActionEvent event) {
		final String command = event.getActionCommand();

		// "ok" confirms, "cancel" closes without setting confirmed, "help" opens the "createroom"
		// help topic, and any other command is ignored.
		if (command == "ok") {
			confirm();
		} else if (command == "cancel") {
			close();
		} else if (command == "help") {
			HelpLauncher.showHelp("createroom");
		}
	}

	/**
	 * Returns the server name picked up from ServerGroupManager, not an access level.
	 */
	public final String getAccess() {
		return access;
	}

	public final String getDestinationName() {
		return name;
	}

	/**
	 * Callers should check this before they use the name or access level, since those keep their
	 * defaults after a cancel.
	 */
	public final boolean isConfirmed() {
		return confirmed;
	}
	/**
	 * @return Returns the accessChecked.
	 */
	public final boolean isAccessChecked() {
		// Stays true after a cancel, because only confirm changes it.
		return accessChecked;
	}
	/**
	 * @return Returns the accessLevel.
	 */
	public final int getAccessLevel() {
		// Holds one of 14, 6, 2 or 1 from mapAccessLevel, or the default 6 if the dialog was not
		// confirmed.
		return accessLevel;
	}
}
