/*
 * A settings panel for notification sounds. A master "sound enabled" box sits on top, and a titled
 * sub-panel below it holds one box per event: receive, alert, status change, send and news. Each
 * event box is laid out only when its ImManager feature flag is on; otherwise it is disabled and
 * hidden. loadSettings fills all six boxes from a Properties object through ConfigStore, and
 * saveSettings writes the master box plus only the boxes whose feature is on. The master box
 * carries a ToggleEnableListener built with this panel, and static getters expose the private
 * boxes to package code.
 */
package unnamed;

import com.meltatra.im.util.SafeResourceBundle;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class NotificationSoundPanel extends JPanel {

    /**
     * All boxes are created in initComponents, including those for disabled features, so
     * loadSettings and the getters never see null.
     */
    private JCheckBox onSendMessageBox;
    private JCheckBox soundEnabledBox;
    private JCheckBox onAlertBox;
    private JCheckBox onReceiveMessageBox;
    private JCheckBox onStatusChangeBox;
    private JCheckBox onNewNewsMessageBox;
    /**
     * Titled container for the event boxes, placed in the row below soundEnabledBox.
     */
    private JPanel soundOptionsPanel;

    /**
     * Shared bundle for the border title, box labels and mnemonics.
     */
    static SafeResourceBundle resourceBundle = new SafeResourceBundle("com.meltatra.im.client.swing.config.config");

    /**
     * Creates new form NotificationSoundPanel
     */
    public NotificationSoundPanel() {
        initComponents();
    }

    public final boolean isSoundEnabled() {
        // Reports the master box only; saveSettings reads the event boxes separately.
        return soundEnabledBox.isSelected();
    }

    public final void loadSettings(Properties settings) {
        // Loads all six boxes regardless of feature flags; hidden boxes keep their loaded state
        // but are never saved back.
        soundEnabledBox.setSelected(ConfigStore.isSoundOn(settings));
        onSendMessageBox.setSelected(ConfigStore.isSoundOnSendMessage(settings));
        onReceiveMessageBox.setSelected(ConfigStore.isSoundOnReceiveMessage(settings));
        onAlertBox.setSelected(ConfigStore.isSoundOnAlert(settings));
        onNewNewsMessageBox.setSelected(ConfigStore.isSoundOnNewNewsMessage(settings));
        onStatusChangeBox.setSelected(ConfigStore.isSoundOnStatusChange(settings));
    }

    public final void saveSettings(Properties settings) {
        // The master setting is always written. Each event setting is written only when its
        // feature flag is on, so keys for disabled features keep whatever value settings already
        // held.
        ConfigStore.setSoundOn(settings, soundEnabledBox.isSelected());
        if ( ImManager.messagingEnabled ) {
            ConfigStore.setSoundOnSendMessage(settings, onSendMessageBox.isSelected());
            ConfigStore.setSoundOnReceiveMessage(settings, onReceiveMessageBox.isSelected());
        }
        if ( ImManager.alertsEnabled ) {
            ConfigStore.setSoundOnAlert(settings, onAlertBox.isSelected());
        }
        if ( ImManager.statusEnabled ) {
            ConfigStore.setSoundOnStatusChange(settings, onStatusChangeBox.isSelected());
        }
        if ( ImManager.ALLOW_NEWS_ACCESS ) {
            ConfigStore.setSoundOnNewNewsMessage(settings, onNewNewsMessageBox.isSelected());
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {
        soundOptionsPanel = new JPanel();
        onReceiveMessageBox = new JCheckBox();
        onAlertBox = new JCheckBox();
        onStatusChangeBox = new JCheckBox();
        onSendMessageBox = new JCheckBox();
        soundEnabledBox = new JCheckBox();
        onNewNewsMessageBox = new JCheckBox();

        setLayout(new GridBagLayout());

        soundOptionsPanel.setLayout(new GridBagLayout());

        soundOptionsPanel.setBorder(new TitledBorder(resourceBundle.getString("pnlPlaySoundWhenBorder_text")));
        onReceiveMessageBox.setText(resourceBundle.getString("chkOnReceiveMessage_text"));
        // The mnemonic is the first character of the matching _M entry.
        onReceiveMessageBox.setMnemonic(resourceBundle.getString("chkOnReceiveMessage_text_M").charAt(0));
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        // Rows 1 to 5 of the options panel hold receive, alert, status change, send and news, in
        // that order; GridBagLayout gives a row with no component zero height, so a skipped box
        // leaves no gap.
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.anchor = GridBagConstraints.WEST;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.insets = new Insets(2, 5, 2, 5);
        // When the feature is off the box is still created and loaded, but it is never added to
        // the panel.
        if ( ImManager.messagingEnabled ) {
            soundOptionsPanel.add(onReceiveMessageBox, gridBagConstraints1);
        } else {
            onReceiveMessageBox.setEnabled(false);
            onReceiveMessageBox.setVisible(false);
        }

        onAlertBox.setText(resourceBundle.getString("chkOnAlert_text"));
        onAlertBox.setMnemonic(resourceBundle.getString("chkOnAlert_text_M").charAt(0));
        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.gridy = 2;
        gridBagConstraints2.anchor = GridBagConstraints.WEST;
        gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints2.insets = new Insets(2, 5, 2, 5);
        if ( ImManager.alertsEnabled ) {
            soundOptionsPanel.add(onAlertBox, gridBagConstraints2);
        } else {
            onAlertBox.setEnabled(false);
            onAlertBox.setVisible(false);
        }

        onStatusChangeBox.setText(resourceBundle.getString("chkOnStatusChange_text"));
        onStatusChangeBox.setMnemonic(resourceBundle.getString("chkOnStatusChange_text_M").charAt(0));
        GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
        gridBagConstraints3.gridy = 3;
        gridBagConstraints3.anchor = GridBagConstraints.WEST;
        gridBagConstraints3.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints3.insets = new Insets(2, 5, 2, 5);
        if ( ImManager.statusEnabled ) {
            soundOptionsPanel.add(onStatusChangeBox, gridBagConstraints3);
        } else {
            onStatusChangeBox.setEnabled(false);
            onStatusChangeBox.setVisible(false);
        }

        onSendMessageBox.setText(resourceBundle.getString("chkOnSendMessage_text"));
        onSendMessageBox.setMnemonic(resourceBundle.getString("chkOnSendMessage_text_M").charAt(0));
        GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
        gridBagConstraints4.gridy = 4;
        // Only the send and news rows set weightx, and that is enough for the single column to
        // take extra width.
        gridBagConstraints4.weightx = 1.0;
        gridBagConstraints4.anchor = GridBagConstraints.WEST;
        gridBagConstraints4.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints4.insets = new Insets(2, 5, 2, 5);
        if ( ImManager.messagingEnabled ) {
            soundOptionsPanel.add(onSendMessageBox, gridBagConstraints4);
        } else {
            onSendMessageBox.setEnabled(false);
            onSendMessageBox.setVisible(false);
        }

        onNewNewsMessageBox.setText(resourceBundle.getString("chkOnNewNewsMessage_text"));
        onNewNewsMessageBox.setMnemonic(resourceBundle.getString("chkOnNewNewsMessage_text_M").charAt(0));
        GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
        gridBagConstraints5.gridy = 5;
        gridBagConstraints5.weightx = 1.0;
        gridBagConstraints5.anchor = GridBagConstraints.WEST;
        gridBagConstraints5.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints5.insets = new Insets(2, 5, 2, 5);
        if ( ImManager.ALLOW_NEWS_ACCESS ) {
            soundOptionsPanel.add(onNewNewsMessageBox, gridBagConstraints5);
        } else {
            onNewNewsMessageBox.setEnabled(false);
            onNewNewsMessageBox.setVisible(false);
        }

        GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
        // The options panel sits in row 1 of the outer panel, beneath the master box in row 0, and
        // stretches horizontally.
        gridBagConstraints6.gridy = 1;
        gridBagConstraints6.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints6.insets = new Insets(5, 5, 10, 5);
        add(soundOptionsPanel, gridBagConstraints6);

        soundEnabledBox.setText(resourceBundle.getString("chkSoundEnabled_text"));
        soundEnabledBox.setMnemonic(resourceBundle.getString("chkSoundEnabled_text_M").charAt(0));
        // Registered after the box's text and mnemonic are set; the listener receives this panel,
        // and its behaviour lives in ToggleEnableListener.
        soundEnabledBox.addChangeListener(new ToggleEnableListener(this));

        GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
        gridBagConstraints7.gridy = 0;
        gridBagConstraints7.anchor = GridBagConstraints.WEST;
        gridBagConstraints7.fill = GridBagConstraints.HORIZONTAL;
        // weightx 1.0 here gives the outer column the spare width, which the options panel's
        // HORIZONTAL fill then uses.
        gridBagConstraints7.weightx = 1.0;
        gridBagConstraints7.insets = new Insets(2, 10, 2, 5);
        add(soundEnabledBox, gridBagConstraints7);

    }

    /**
     * Static getters hand other package code the private components; each returns the instance
     * created in initComponents.
     */
    final static JCheckBox getSoundEnabledBox(NotificationSoundPanel panel) {
        return panel.soundEnabledBox;
    }

    final static JPanel getSoundOptionsPanel(NotificationSoundPanel panel) {
        return panel.soundOptionsPanel;
    }

    final static JCheckBox getOnSendMessageBox(NotificationSoundPanel panel) {
        return panel.onSendMessageBox;
    }

    final static JCheckBox getOnReceiveMessageBox(NotificationSoundPanel panel) {
        return panel.onReceiveMessageBox;
    }

    final static JCheckBox getOnAlertBox(NotificationSoundPanel panel) {
        return panel.onAlertBox;
    }

    final static JCheckBox getOnStatusChangeBox(NotificationSoundPanel panel) {
        return panel.onStatusChangeBox;
    }

    final static JCheckBox getOnNewNewsMessageBox(NotificationSoundPanel panel) {
        return panel.onNewNewsMessageBox;
    }

}
