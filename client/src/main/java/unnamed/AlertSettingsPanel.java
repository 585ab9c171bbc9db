/*
 * Lays out a form of alert options, all labelled from one shared resource bundle. Check boxes
 * cover delivery status requests, offline delivery, e-mail forwarding, pager forwarding and
 * calendar reminders, and two text fields hold the e-mail and pager addresses. loadSettings copies
 * values from a Properties object into the widgets through ConfigStore, validateInput checks the
 * two address fields, and saveSettings writes the widgets back. saveSettings stores the field text
 * without checking it, so a caller should get 0 from validateInput before saving.
 */
package unnamed;

import com.meltatra.im.util.SafeResourceBundle;
import com.meltatra.im.util.StringUtility;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class AlertSettingsPanel extends javax.swing.JPanel {

    /** Creates new form AlertSettingsPanel */
    public AlertSettingsPanel() {
        initComponents();
    }

    JPanel outerPanel;
    JPanel forwardPanel;
    JCheckBox deliveryStatusBox;
    JCheckBox deliverBox;
    JCheckBox emailBox;
    SearchTextField emailField;
    JCheckBox pagerBox;
    SearchTextField pagerField;
    JCheckBox reminderBox;
    TitledBorder border;

    /**
     * Static, so every panel shares one bundle; each label, mnemonic and tooltip key below is
     * looked up in it.
     */
    static SafeResourceBundle resourceBundle =
    new SafeResourceBundle("com.meltatra.im.client.swing.config.config");

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private final void initComponents()
    {
        outerPanel = new JPanel();
        forwardPanel = new JPanel();
        emailField = new SearchTextField();
        pagerField = new SearchTextField();
        border = new TitledBorder(resourceBundle.getString("alertSettingsBorder_title"));

        setLayout(new GridBagLayout());

        // The panel is built hidden and appears only once a caller makes it visible.
        setVisible(false);


        forwardPanel.setBorder(border);
        // An empty tooltip string is turned into null, which switches the tooltip off instead of
        // showing an empty box; the address fields repeat this pattern.
        forwardPanel.setToolTipText(resourceBundle.getString("pnlForward_toolTipText").length() != 0 ? resourceBundle.getString("pnlForward_toolTipText") : null);
        forwardPanel.setLayout(new GridBagLayout());


        // The titled forwarding panel sits at row 1 of this panel, stretches in both directions
        // and keeps a 10-pixel bottom gap.
        add(forwardPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 10, 5), 0, 0));



        deliveryStatusBox = CheckBoxFactory.createCheckBox(resourceBundle, null, "chkRequestAlertDeliveryStatus_text", "chkRequestAlertDeliveryStatus_text_M", "chkRequestAlertDeliveryStatus_toolTipText");
        // A gridwidth of 0 is GridBagConstraints.REMAINDER, so each box and field ends its row and
        // the controls stack in one column; the unused row 1 takes no space.
        forwardPanel.add(deliveryStatusBox, new GridBagConstraints(0, 0, 0, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 5), 0, 0));




        deliverBox = CheckBoxFactory.createCheckBox(resourceBundle, null, "chkDeliver_text", "chkDeliver_text_M", "chkDeliver_toolTipText");
        forwardPanel.add(deliverBox, new GridBagConstraints(0, 2, 0, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 5), 0, 0));


        emailBox = CheckBoxFactory.createCheckBox(resourceBundle, null, "chkEmail_text", "chkEmail_text_M", "chkEmail_toolTipText");
        forwardPanel.add(emailBox, new GridBagConstraints(0, 3, 0, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 1, 5), 0, 0));


        // The bundle text is only a starting value, because loadSettings overwrites both address
        // fields.
        emailField.setText(resourceBundle.getString("txtEmail_text"));
        emailField.setToolTipText(resourceBundle.getString("txtEmail_toolTipText").length() != 0 ? resourceBundle.getString("txtEmail_toolTipText") : null);
        // Fill NONE with an ipadx of 300 keeps the field at its preferred width plus 300 pixels
        // rather than stretching it to the panel's width.
        forwardPanel.add(emailField, new GridBagConstraints(0, 4, 0, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 2, 5), 300, 0));


        pagerBox = CheckBoxFactory.createCheckBox(resourceBundle, null, "chkPager_text", "chkPager_text_M", "chkPager_toolTipText");
        forwardPanel.add(pagerBox, new GridBagConstraints(0, 5, 0, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 1, 5), 0, 0));



        pagerField.setText(resourceBundle.getString("txtPager_text"));
        pagerField.setToolTipText(resourceBundle.getString("txtPager_toolTipText").length() != 0 ? resourceBundle.getString("txtPager_toolTipText") : null);
        forwardPanel.add(pagerField, new GridBagConstraints(0, 6, 0, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 2, 5), 300, 0));


        reminderBox = CheckBoxFactory.createCheckBox(resourceBundle, null, "calReminder_text", "calReminder_text_M", "calReminder_toolTipText");
        forwardPanel.add(reminderBox, new GridBagConstraints(0, 7, 0, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 1, 5), 0, 0));


    }

    public final void loadSettings(Properties settings)
    {
        // Each widget mirrors one ConfigStore value read from the given settings; the forwarding
        // values are loaded for every user, but saveSettings writes them back only for an admin.
        emailField.setText(ConfigStore.getForwardEmailAddr(settings));
        pagerField.setText(ConfigStore.getForwardPagerAddr(settings));
        pagerBox.setSelected(ConfigStore.isForwardPager(settings));
        emailBox.setSelected(ConfigStore.isForwardEmail(settings));
        deliveryStatusBox.setSelected(ConfigStore.isAlertRequestDeliveryStatus(settings));
        deliverBox.setSelected(ConfigStore.isAlertsOfflineDeliver(settings));
        reminderBox.setSelected(ConfigStore.isCalendarEnabled(settings));


    }

    public final int validateInput()
    {
        // The e-mail check runs first and returns at once, so at most one error dialog is shown
        // per call; an unticked box skips its field whatever the field holds.
        if (emailBox.isSelected() && (!StringUtility.isValidEmailAddress(emailField.getText())))
        {
            JOptionPane.showMessageDialog(this,
                resourceBundle.getString("Please_enter_a_valid_email_address_to"));
            // A return of 1 means the input is invalid and the message has already been shown; 0
            // means both checks passed.
            return 1;
        }
        if (pagerBox.isSelected())
        {
            String add = pagerField.getText();
            // The pager field passes if it is either a valid e-mail address or a valid phone
            // number.
            if (!StringUtility.isValidEmailAddress(add) && !StringUtility.isValidPhoneNumber(add))
            {
                JOptionPane.showMessageDialog(this,
                    resourceBundle.getString("Please_enter_a_valid_phone_address_to"));
                return 1;
            }
        }
        return 0;
    }

    public final void saveSettings(Properties settings, boolean isAdmin)
    {
        // Offline delivery, delivery status and reminder flags are saved for every user; the four
        // forwarding values are written only for an admin, so for other users the values already
        // in settings are left untouched.
        ConfigStore.setAlertsOfflineDeliver(settings, deliverBox.isSelected());
        if (isAdmin)
        {
            ConfigStore.setForwardEmailAddr(settings, emailField.getText());
            ConfigStore.setForwardPagerAddr(settings, pagerField.getText());
            ConfigStore.setForwardEmail(settings, emailBox.isSelected());
            ConfigStore.setForwardPager(settings, pagerBox.isSelected());
        }
        ConfigStore.setAlertRequestDeliveryStatus(settings, deliveryStatusBox.isSelected());
        ConfigStore.setCalendarEnabled(settings, reminderBox.isSelected());
    }

    private final void setFieldsEnabled(boolean enable)
    {
        emailField.setEnabled(enable);
        pagerField.setEnabled(enable);
    }
}
