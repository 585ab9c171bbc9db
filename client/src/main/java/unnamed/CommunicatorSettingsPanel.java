package unnamed;

import com.meltatra.im.jni.JNILink;
import com.meltatra.im.util.PlatformUtil;
import com.meltatra.im.util.SafeResourceBundle;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/***************************************************************************
 * Settings Panel for Communicator
 **************************************************************************/
public class CommunicatorSettingsPanel extends JPanel implements ChangeListener {
	static SafeResourceBundle configBundle = new SafeResourceBundle(
			"com.meltatra.im.client.swing.config.config");

	JPanel communicatorPanel;

	JPanel autoPanel;

	JCheckBox autoLogonBox;

	JCheckBox showBuddyBox;

	JCheckBox hideWhenMinimizedBox;

	JCheckBox showTrayIconBox;

	JCheckBox offlineStatusBox;

	JCheckBox userStatusChangeBox;

	JLabel idleLabel;

	JComboBox idleCombo;

	TitledBorder border;

	JPanel idlePanel;

	JPanel fontPanel;

	JLabel fontSizeLabel;

	JComboBox fontSizeCombo;

	JComboBox fontColorCombo;

	/**
	 * Constructor
	 */
	public CommunicatorSettingsPanel() {
		// All components are created here, and load and save use them later, so every field must
		// be set before those methods are called.
		buildUi();
	}

	/**
	 * * Build GUI
	 */
	private final void buildUi() {
		communicatorPanel = new JPanel();
		autoPanel = new JPanel();

		// These plain boxes are replaced on Windows. On other platforms they stay off the panel,
		// but load and save still read and write them.
		hideWhenMinimizedBox = new JCheckBox();
		showTrayIconBox = new JCheckBox();

		userStatusChangeBox = new JCheckBox();
		idleLabel = new JLabel();
		idleCombo = new JComboBox();

		border = new TitledBorder(
				configBundle.getString("communicatorSettingsBorder_title"));
		idlePanel = new JPanel();
		fontPanel = new JPanel();
		fontSizeLabel = new JLabel();
		fontSizeCombo = new JComboBox();
		fontColorCombo = new JComboBox();

		setLayout(new GridBagLayout()); // used GridBagLayout

		setPreferredSize(new java.awt.Dimension(357, 323));
		// The panel starts hidden until its owner shows it.
		setVisible(false);

		communicatorPanel.setOpaque(false);
		communicatorPanel.setBorder(border);
		// An empty tooltip string becomes null, so no empty tooltip is shown.
		communicatorPanel.setToolTipText(configBundle
				.getString("pnlBorderCommunicator_toolTipText").length() != 0 ? configBundle
				.getString("pnlBorderCommunicator_toolTipText")
				: null);
		communicatorPanel.setLayout(new GridBagLayout());
		add(communicatorPanel, new GridBagConstraints(0 /* x */, 0 /* y */,
				1 /* w */, 1 /* h */, 1.0 /* wx */, 0.0 /* wy */,
				GridBagConstraints.NORTH /* anchor */,
				GridBagConstraints.BOTH /* fill */, new Insets(10, 10,
						10, 10) /* insets */, 0 /* padx */, 0 /* pady */));
		// and the auto logon option

		autoLogonBox = CheckBoxFactory.createCheckBox(
				configBundle, null, "chkAutoLogon_text",
				"chkAutoLogon_text_M", "chkAutoLogon_toolTipText");
		// Grid rows used are 0 to 3 and 5 to 8; row 4 holds nothing, and GridBagLayout gives an
		// empty row no height.
		communicatorPanel.add(autoLogonBox, new GridBagConstraints(
				0 /* x */, 0 /* y */, 1 /* w */, 1 /* h */, 0.0 /* wx */,
				0.0 /* wy */, GridBagConstraints.NORTHWEST /* anchor */,
				GridBagConstraints.HORIZONTAL /* fill */, new Insets(8, 5, 2,
						5) /* insets */, 0 /* padx */, 0 /* pady */));

		// BUDDYLIST
		showBuddyBox = CheckBoxFactory.createCheckBox(
				configBundle, null, "chkShowBuddy_text",
				"chkShowBuddy_text_M", "chkShowBuddy_toolTipText");

		showBuddyBox.setOpaque(false);
		// The buddy box starts selected. When buddy features are off it is hidden and disabled,
		// but it is still loaded and saved.
		showBuddyBox.setSelected(true);
		if (ImManager.buddyFeaturesEnabled) {
			// allow the showBuddy list only if the outline/list is configured
			communicatorPanel.add(showBuddyBox, new GridBagConstraints(0 /* x */,
					1 /* y */, 1 /* w */, 1 /* h */, 0.0 /* wx */, 0.0 /* wy */,
					GridBagConstraints.NORTHWEST /* anchor */,
					GridBagConstraints.HORIZONTAL /* fill */, new Insets(2, 5, 2,
							5) /* insets */, 0 /* padx */, 0 /* pady */));
		} else {
			showBuddyBox.setVisible(false);
			showBuddyBox.setEnabled(false);
		}

		offlineStatusBox = CheckBoxFactory.createCheckBox(
				configBundle, null, "chkOfflineStatus_text",
				"chkOfflineStatus_text_M", "chkOfflineStatus_toolTipText");
		if (ImManager.offlineStatusEnabled) {
			communicatorPanel.add(offlineStatusBox, new GridBagConstraints(0 /* x */,
					2 /* y */, 1 /* w */, 1 /* h */, 1.0 /* wx */, 0.0 /* wy */,
					GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL /* fill */, new Insets(2, 5, 2,
							5) /* insets */, 0 /* padx */, 0 /* pady */));
		} else {
			// Hide the offlinestatus option if disabled,
			// so don't put offlineStatusBox in the panel
			offlineStatusBox.setVisible(false);
			offlineStatusBox.setEnabled(false);
		}

		// This replaces the box created earlier in buildUi.
		userStatusChangeBox = CheckBoxFactory.createCheckBox(
				configBundle, null, "chkShowUserStatusChange_text",
				"chkShowUserStatusChange_text_M",
				"chkShowUserStatusChange_toolTipText");
		if (ImManager.buddyFeaturesEnabled) {
			communicatorPanel.add(userStatusChangeBox, new GridBagConstraints(0 /* x */,
					3 /* y */, 1 /* w */, 1 /* h */, 1.0 /* wx */, 0.0 /* wy */,
					GridBagConstraints.NORTHWEST /* anchor */,
					GridBagConstraints.HORIZONTAL /* fill */, new Insets(2, 5, 2,
							5) /* insets */, 0 /* padx */, 0 /* pady */));
		} else {
			// only allow this option if buddys list is shown
			userStatusChangeBox.setVisible(false);
			userStatusChangeBox.setEnabled(false);
		}

		/*
		 * Inactive (client idle wait)
		 */
		idlePanel.setLayout(new FlowLayout(FlowLayout.LEADING));
		idlePanel.add(idleLabel);
		idlePanel.add(idleCombo);

		// The idle row is shown under the same flag as the offline-status box.
		if (ImManager.offlineStatusEnabled) {
			communicatorPanel.add(idlePanel, new GridBagConstraints(0 /* x */,
					5 /* y */, 1 /* w */, 1 /* h */, 1.0 /* wx */, 0.0 /* wy */,
					GridBagConstraints.NORTHWEST,
					GridBagConstraints.BOTH /* fill */, new Insets(2, 5, 2,
							5) /* insets */, 0 /* padx */, 0 /* pady */));
		} else {
			// so don't put idlePanel in the panel
			idlePanel.setEnabled(false);
			idlePanel.setVisible(false);
		}

		idleLabel.setText(configBundle.getString("idle_inactive"));
		idleLabel.setLabelFor(idleCombo);

		// Handle mnemonic
		String mnemStr = configBundle.getString("idle_inactive_M");
		// Only the first character is used as the mnemonic, and it is skipped when the string is
		// null or empty.
		if (mnemStr != null && mnemStr.length() > 0) {
			idleLabel.setDisplayedMnemonic(mnemStr.charAt(0));
		} // end if

		// Add a drop down combo-box for font size and color
		fontPanel.setLayout(new FlowLayout(FlowLayout.LEADING));

		// Assign label text and mnemonic
		fontSizeLabel.setText(configBundle.getString("Contact_List_Formatting"));
		fontSizeLabel.setLabelFor(fontSizeCombo);

		mnemStr = configBundle.getString("Contact_List_Formatting_M");
		if (mnemStr != null && mnemStr.length() > 0) {
			fontSizeLabel.setDisplayedMnemonic(mnemStr.charAt(0));
		} // end if

		fontSizeCombo.setPreferredSize(new Dimension(55, 22));

		fontColorCombo.setPreferredSize(new Dimension(55, 22));

		fontPanel.add(fontSizeLabel);
		fontPanel.add(fontSizeCombo);

		fontPanel.add(fontSizeCombo);
		fontPanel.add(fontColorCombo);

		// Hide the font options if the options are unenabled.
		if (ImManager.buddyFeaturesEnabled) {
			communicatorPanel.add(fontPanel, new GridBagConstraints(0 /* x */,
					6 /* y */, 1 /* w */, 1 /* h */, 1.0 /* wx */, 0.0 /* wy */,
					GridBagConstraints.NORTHWEST,
					GridBagConstraints.BOTH /* fill */, new Insets(2, 5, 2,
							5) /* insets */, 0 /* padx */, 0 /* pady */));
		} else {
			// so don't put fontPanel in the panel
			fontPanel.setEnabled(false);
			fontPanel.setVisible(false);
		} // end if

		// Combo entries come from ColorTable.colors, but getFontColor indexes
		// ColorTable.colors and saveProperties casts the entries to ColorOption. The two
		// tables must therefore line up index for index and hold ColorOption items.
		fillFontColors();

		fillFontSizes();

		// Tray icon and hide-when-minimized options exist only on Windows.
		if (PlatformUtil.isWin()) // then only allow the use of systemtray

		{
			showTrayIconBox = CheckBoxFactory.createCheckBox(
					configBundle, null, "chkShowTrayIcon_text",
					"chkShowTrayIcon_text_M", "chkShowTrayIcon_toolTipText");

			// add the ShowTrayIcon Box
			communicatorPanel
					.add(showTrayIconBox, new GridBagConstraints(0 /* x */, 7 /* y */,
							1 /* w */, 1 /* h */, 1.0 /* wx */, 0.0 /* wy */,
							GridBagConstraints.NORTHWEST /* anchor */,
							GridBagConstraints.HORIZONTAL /* fill */, new Insets(2, 5,
									2, 5) /* insets */, 0 /* padx */, 0 /* pady */));
			// The listener keeps hide-when-minimized enabled only while the tray icon is selected.
			showTrayIconBox.addChangeListener(this);

			hideWhenMinimizedBox = CheckBoxFactory.createCheckBox(
					configBundle, null, "chkHideWhenMinimized_text",
					"chkHideWhenMinimized_text_M",
					"chkHideWhenMinimized_toolTipText");

			communicatorPanel.add(hideWhenMinimizedBox, new GridBagConstraints(0 /* x */,
					8 /* y */, 1 /* w */, 1 /* h */, 1.0 /* wx */, 0.0 /* wy */,
					GridBagConstraints.NORTHWEST /* anchor */,
					GridBagConstraints.HORIZONTAL /* fill */, new Insets(2, 25, 2,
							5) /* insets */, 0 /* padx */, 0 /* pady */));

			// disable this option if showtrayicon is disabled(variable if
			// changed)
			hideWhenMinimizedBox.setEnabled(showTrayIconBox.isSelected());

		}

		fillIdleOptions();

		// The idle options are only shown when the native library is loaded
		idleCombo.setVisible(JNILink.JNI_LOADED);
		idleLabel.setVisible(JNILink.JNI_LOADED);
	}

	private final void fillFontColors() {
		for (int i = 0; i < ColorTable.colors.length; i++) {
			fontColorCombo.addItem((ColorTable.colors[i]));
		}
	}

	private final void fillFontSizes() {
		// Simple sizes for fixed font
		fontSizeCombo.addItem("10");
		fontSizeCombo.addItem("12");
		fontSizeCombo.addItem("14");
		fontSizeCombo.addItem("18");
		fontSizeCombo.addItem("24");
		fontSizeCombo.addItem("36");
	}

	public final Color getFontColor() {
		return ColorTable.colors[fontColorCombo
				.getSelectedIndex()].getColor();
	}

	public final int getFontSize() {
		// The first item added becomes selected, so the item here is always one of the listed
		// sizes.
		return Integer.parseInt((String) fontSizeCombo.getSelectedItem());
	}

	/**
	 * Load properties
	 */
	public final void loadProperties(Properties s) {
		// The box mirrors the global auto-logon flag, and restricted mode disables it whatever
		// that flag is.
		autoLogonBox.setSelected(ImManager.autoLogonAllowed);
		if (ImManager.autoLogonAllowed) {
			autoLogonBox.setEnabled(true);
		} else {
			autoLogonBox.setEnabled(false);
		}
		if (ImManager.restrictedMode) {
			autoLogonBox.setEnabled(false);
		}
		ImManager.debugLog("DEBUG: CommunicatorSettings, initProperties p: "
				+ s);

		showBuddyBox.setSelected(ConfigStore.isStartupShowComm(s));

		ImManager.debugLog("DEBUG: CommunicatorSettings, Prop: "
				+ ConfigStore.isUseTray(s));

		showTrayIconBox.setSelected(ConfigStore.isUseTray(s));
		hideWhenMinimizedBox
				.setSelected(ConfigStore.isCommHideWhenMinimized(s));

		// The status-change window setting is stored as 1 or 0, and only 1 counts as selected.
		userStatusChangeBox.setSelected((ConfigStore
				.getShowStatWin(s) == 1) ? true
				: false);

		offlineStatusBox.setSelected(ConfigStore.isOffSetstat(s));

		// Stored idle minutes map to combo positions: 0 to 0, 5 to 1, 10 to 2, 15 to 3, 20 to 4,
		// 30 to 5, 60 to 6.
		switch (ConfigStore
				.getClientIdleWait(s)) {
		case 0:
			idleCombo.setSelectedIndex(0); // No
			break;
		case 5:
			idleCombo.setSelectedIndex(1); // 5
			break;
		case 10:
			idleCombo.setSelectedIndex(2); // 10
			break;
		case 15:
			idleCombo.setSelectedIndex(3); // 15m
			break;
		case 20:
			idleCombo.setSelectedIndex(4); // 20
			break;
		case 30:
			idleCombo.setSelectedIndex(5); // 30
			break;
		case 60:
			idleCombo.setSelectedIndex(6); // 60
			break;
		default:
			idleCombo.setSelectedIndex(1); // 5
			break;
		}

		fontSizeCombo.setSelectedItem(String.valueOf(ConfigStore
				.getCommFontSize(s)));
		fontColorCombo.setSelectedIndex(ColorTable.indexOf(ColorTable.colors,
				ConfigStore.getCommFontColor(s)));
	}

	/**
	 * Save properties
	 */
	public final void saveProperties(Properties s) {
		ConfigStore.setOffSetstat(s,
				offlineStatusBox.isSelected());
		ConfigStore.setStartupShowComm(s,
				showBuddyBox.isSelected());
		ConfigStore.setUseTray(s,
				showTrayIconBox.isSelected());
		ConfigStore
				.setCommHideWhenMinimized(s,
						hideWhenMinimizedBox.isSelected());

		ConfigStore.setShowStatWin(s,
				userStatusChangeBox.isSelected() ? 1 : 0);

		// Saving writes the box back into the global flag. When auto logon ends up off, the global
		// settings file is also scheduled for saving, with window preferences included.
		ImManager.autoLogonAllowed = isAutoLogonSelected();

		boolean saveWinPrefs = true;
		if (!ImManager.autoLogonAllowed) {
			ConfigStore.scheduleSaveProperties(
					ImManager.settings, ImManager.settingsFileName, false,
					saveWinPrefs);
		}

		// This is the reverse of the mapping in loadProperties; for example, position 6 stores 60.
		// Any other index stores 5.
		if (JNILink.JNI_LOADED && idleCombo.isVisible())
		{
			switch (idleCombo.getSelectedIndex()) {
			case 0:
				ConfigStore.setClientIdleWait(s, 0);
				break;
			case 1:
				ConfigStore.setClientIdleWait(s, 5);
				break;
			case 2:
				ConfigStore.setClientIdleWait(s, 10);
				break;
			case 3:
				ConfigStore.setClientIdleWait(s, 15);
				break;
			case 4:
				ConfigStore.setClientIdleWait(s, 20);
				break;
			case 5:
				ConfigStore.setClientIdleWait(s, 30);
				break;
			case 6:
				ConfigStore.setClientIdleWait(s, 60);
				break;
			default:
				ConfigStore.setClientIdleWait(s, 5);
				break;
			}
		}
		ImManager
				.debugLog("CommunicatorSettingsPanel.putProperties(): ((ColorFillIcon)cmbFontColor.getSelectedItem()).getColor(): "
						+ ((ColorOption) fontColorCombo.getSelectedItem())
								.getColor().toString());
		// The color is taken from the selected ColorOption, not from ColorTable.colors.
		ConfigStore.setCommFontColor(s,
				((ColorOption) fontColorCombo.getSelectedItem()).getColor());
		ConfigStore.setCommFontSize(s, (String) fontSizeCombo
				.getSelectedItem());
	}

	public final boolean isAutoLogonSelected() {
		return autoLogonBox.isSelected();
	}

	public final boolean isHideWhenMinimizedSelected() {
		return hideWhenMinimizedBox.isSelected();
	}

	public final boolean isShowBuddySelected() {
		return showBuddyBox.isSelected();
	}

	public final void selectShowBuddy() {
		showBuddyBox.setSelected(true);
	}

	/**
	 * Put the values into the drop down
	 */

	private final void fillIdleOptions() {
		// The order must match the index mapping in loadProperties and saveProperties. "after1" is
		// position 6, which stands for 60 minutes.
		idleCombo.addItem(configBundle.getString("Never"));
		idleCombo.addItem(configBundle.getString("after5"));
		idleCombo.addItem(configBundle.getString("after10"));
		idleCombo.addItem(configBundle.getString("after15"));
		idleCombo.addItem(configBundle.getString("after20"));
		idleCombo.addItem(configBundle.getString("after30"));
		idleCombo.addItem(configBundle.getString("after1"));

	}

	/**
	 * State changed. When the system tray option changes, the hide window when
	 * minimized option is enabled or disabled to match it.
	 */
	public final void stateChanged(ChangeEvent e) {
		if (e.getSource() == showTrayIconBox) {
			hideWhenMinimizedBox.setEnabled(showTrayIconBox.isSelected());
		}
	}

}
